package com.quasario.imagepickerforhanoi;

import android.graphics.Bitmap;

public class BitmapTool {
    /**
     * Scales the bitmap down to fit inside maxWidth x maxHeight, keeping its aspect ratio; one
     * already inside is returned as it is.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth, int maxHeight){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if(width <= maxWidth && height <= maxHeight)
            return bitmap;

        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }
}
