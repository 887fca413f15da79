package com.quasario.imagepickerforhanoi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * The start: plays the Unity game's part, and the phone's gallery or camera, on Robolectric.
 * mvn -B test -Dtest=UnityHostExample -Dimage=<file> -Dsource=gallery|camera [-Dsize=<w>x<h>] [-Dout=<file>]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UnityHostExample.RealMediaStore.class)
public class UnityHostExample {
    static String picked;

    @Test
    public void run() throws Exception {
        String size = System.getProperty("size");
        if (size != null) {
            String[] bounds = size.split("x");
            ImageSelector.SetImageSize(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]));
        }
        boolean camera = "camera".equals(System.getProperty("source"));
        answer(pick(Robolectric.setupActivity(Activity.class), camera), new File(System.getProperty("image")), camera);

        BitmapFactory.Options saved = bounds(picked);
        System.out.println("Picked " + picked + ": " + saved.outWidth + "x" + saved.outHeight + " " + saved.outMimeType);
        if (System.getProperty("out") != null)
            FileTool.CopyFile(picked, System.getProperty("out"));
    }

    /** The saved image's width, height and format, without decoding its pixels. */
    static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The game: its activity as UnityPlayer.currentActivity, a listener, then the pick. */
    static ImageSelectActivity pick(Activity game, boolean camera) throws Exception {
        // Each Robolectric run has new folders: drop the activity and provider roots cached by an earlier one.
        ImageSelector.context = null;
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        picked = null;

        UnityPlayer.currentActivity = game;
        ImageSelector.Instance().SetImageSelectorListener(path -> picked = path);
        if (camera)
            ImageSelector.Instance().PickImageFromCapture();
        else
            ImageSelector.Instance().PickImageFromGallery();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(ImageSelectActivity.class, started).setup().get();
    }

    /** The phone: the gallery hands back the image's uri, or the camera writes it to EXTRA_OUTPUT. */
    static Intent answer(ImageSelectActivity activity, File image, boolean camera) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        if (camera) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                Files.copy(image.toPath(), out);
            }
        } else {
            result.setData(Uri.fromFile(image));
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        return request;
    }

    /** Robolectric's getBitmap gives a fixed 100x100 bitmap; this one reads the uri as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri);
    }
}
