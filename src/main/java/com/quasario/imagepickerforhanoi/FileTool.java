/*
 * Helpers for the image picker's temporary files: they build a Uri that other apps can be given
 * for a file, find a readable and writable cache subdirectory named files, and copy a file byte
 * for byte. getCacheDir decides where the picker's images live, and getUri turns those files into
 * Uris that can be handed to a camera app.
 */
package com.quasario.imagepickerforhanoi;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTool {
    public static Uri getUri(Context context, String authority, File file) {
        Uri uri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(context, authority, file);
        else
            uri = Uri.fromFile(file);

        return uri;
    }

    public static String getCacheDir(Context context){
        String cacheDir = "";
        File sub;
        String dirName = "files";
        boolean dirFound = false;

        // first using external
        File extDir = context.getExternalCacheDir();
        // External cache is tried first; getExternalCacheDir returns null when shared storage is
        // unavailable, and then the internal cache is tried.
        if(extDir != null && extDir.canWrite() && extDir.canRead()){
            // get sub dir
            sub = new File(extDir, dirName);
            if(sub.exists() == false) {
                // A failed mkdir only shows a toast; the subdirectory path is still returned.
                if(sub.mkdir() == false) {
                    Toast.makeText(context, "sub.mkdir() failed", Toast.LENGTH_LONG).show();
                }
            }

            cacheDir = sub.getAbsolutePath();
            dirFound = true;
        } else {
            // get internal
            File intDir = context.getCacheDir();
            if(intDir != null && intDir.canWrite() && intDir.canRead()){
                // get sub dir
                sub = new File(intDir, dirName);
                if(sub.exists() == false) {
                    if(sub.mkdir() == false) {
                        Toast.makeText(context, "sub.mkdir() failed", Toast.LENGTH_LONG).show();
                    }
                }

                cacheDir = sub.getAbsolutePath();
                dirFound = true;
            }
        }

        // Null only when neither cache directory was both readable and writable.
        if(!dirFound){
            Toast.makeText(context, "get cache dir failed", Toast.LENGTH_LONG).show();
            return null;
        }

        return cacheDir;
    }

    public static void CopyFile(String path_from, String path_to) throws IOException {
        try (InputStream in = new FileInputStream(path_from);
             OutputStream out = new FileOutputStream(path_to)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream;
            // try-with-resources closes both streams even when a read or write throws.
            while ((len = in.read(buf, 0, 1024)) > 0){
                out.write(buf, 0, len);
            }
        }
    }
}
