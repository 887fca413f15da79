/*
 * Drives the whole pick flow: UnityHostExample.pick plays the game asking ImageSelector for a
 * gallery or camera image, and answer plays the phone handing back a 3000x1000 JPEG. The tests
 * check the intents ImageSelectActivity starts, the file it saves in the external cache's files
 * folder with its size and format, the path given to the listener, and when the activity finishes.
 * The RealMediaStore shadow makes MediaStore decode the real uri, so the size checks see the
 * actual photo. SetImageSize is static, and its bound carries over to later picks.
 */
package com.quasario.imagepickerforhanoi;

import static com.quasario.imagepickerforhanoi.UnityHostExample.answer;
import static com.quasario.imagepickerforhanoi.UnityHostExample.bounds;
import static com.quasario.imagepickerforhanoi.UnityHostExample.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UnityHostExample.RealMediaStore.class)
public class ImageSelectorTest {
    /**
     * The game's activity, which pick sets as UnityPlayer.currentActivity before asking for an
     * image.
     */
    private final Activity game = Robolectric.setupActivity(Activity.class);
    /**
     * Saved images are expected here, the "files" folder that getCacheDir makes when an external
     * cache exists.
     */
    private final String cacheDir = RuntimeEnvironment.getApplication().getExternalCacheDir() + "/files/";

    /**
     * Runs after every test, so a test that shrinks the bound cannot change the 1280-wide results
     * that other tests expect.
     */
    @After
    public void restoreSize() {
        ImageSelector.SetImageSize(1280, 640);
    }

    /** A 3000x1000 JPEG, as a gallery or a camera gives one. */
    private File photo() throws Exception {
        // JPEG has no alpha, so RGB_565 is enough; the 3:1 shape makes the height the side that
        // ends up off the bound.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void galleryPickSavesDownscaledImageAndTellsListener() throws Exception {
        ImageSelectActivity activity = pick(game, false);
        Intent chooser = answer(activity, photo(), false);

        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        assertEquals(cacheDir + "hanoi_file_gallery", UnityHostExample.picked);
        BitmapFactory.Options saved = bounds(UnityHostExample.picked);
        assertEquals("image/jpeg", saved.outMimeType);
        // Scale is min(1280/3000, 640/1000) = 0.4267, so 3000x1000 becomes 1280 x round(426.7) =
        // 427.
        assertEquals(1280, saved.outWidth);
        assertEquals(427, saved.outHeight);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryResultWithoutDataWaitsAndCancelFinishes() throws Exception {
        ImageSelectActivity activity = pick(game, false);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A RESULT_OK without data carries no image, so the activity must keep waiting; only the
        // cancel that follows finishes it, and the listener is never called.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(UnityHostExample.picked);
    }

    @Test
    public void cameraPhotoIsDownscaledInPlaceAndTellsListenerUnlessNoneWasTaken() throws Exception {
        Intent capture = answer(pick(game, true), photo(), true);

        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is given a content uri from this FileProvider authority rather than a file
        // uri.
        assertEquals("com.quasario.derek.hanoigame.fileProvider", output.getAuthority());
        assertEquals(cacheDir + "hanoi_file_camera", UnityHostExample.picked);
        assertEquals(1280, bounds(UnityHostExample.picked).outWidth);

        ImageSelectActivity noPhoto = pick(game, true);
        // RESULT_OK arrives, but nothing was written to EXTRA_OUTPUT, so no path may reach the
        // listener, and the activity still has to finish.
        shadowOf(noPhoto).receiveResult(shadowOf(noPhoto).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(UnityHostExample.picked);
        assertTrue(noPhoto.isFinishing());
    }

    @Test
    public void setImageSizeBoundsLaterPicks() throws Exception {
        ImageSelector.SetImageSize(300, 300);
        answer(pick(game, false), photo(), false);

        BitmapFactory.Options saved = bounds(UnityHostExample.picked);
        assertEquals(300, saved.outWidth);
        // Scale is min(300/3000, 300/1000) = 0.1, so 3000x1000 becomes 300x100.
        assertEquals(100, saved.outHeight);
    }

    @Test
    public void saveBitmapFileWritesPngWithAlphaAndKeepsSmallSize() {
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/saved";
        // A 200x100 ARGB_8888 bitmap has alpha and already fits the bound, so the saved file
        // should be a PNG that keeps its width.
        new ImageSelectActivity().saveBitmapFile(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), path);

        BitmapFactory.Options saved = bounds(path);
        assertEquals("image/png", saved.outMimeType);
        assertEquals(200, saved.outWidth);
    }

    @Test
    public void cropFromCaptureAsksForSquareOutputAndTellsListener() throws Exception {
        ImageSelectActivity activity = pick(game, true);
        // Takes the capture request off the queue so that the next started intent is the crop.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.CropImageFromCapture();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;

        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(activity.uri_capture_read_only, crop.getData());
        assertEquals(512, crop.getIntExtra("outputX", 0));
        assertEquals(512, crop.getIntExtra("outputY", 0));
        // The defaults differ (0 and 1), so this fails if either aspect extra is missing, and
        // passes only when both are set and equal.
        assertEquals(crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", 1));
        // The crop writes to a second capture file, named by a plain file uri in the same cache
        // folder.
        assertEquals(Uri.fromFile(new File(cacheDir + "hanoi_file_capture_2")), crop.getParcelableExtra("output"));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(cacheDir + "hanoi_file_capture_2", UnityHostExample.picked);
    }

    @Test
    public void storagePermissionIsAskedAndRefusalShowsToast() throws Exception {
        ImageSelectActivity activity = pick(game, true);

        // Both storage permissions are asked for in one request, write first, and this order is
        // part of the check.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(ImageSelectActivity.RequestPermissionCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickWithoutUnityActivityStartsNothing() throws Exception {
        // With no current activity to launch from, nothing is started, so pick returns null.
        assertNull(pick(null, false));
    }

    @Test
    public void activityWithoutPickTypeFinishesAtOnce() {
        // The pick type is static, so setting it to Enum_None makes an activity started without a
        // pick request finish straight away.
        ImageSelector.mCurrentPickImageType = ImageSelector.EnumPickImageType.Enum_None;
        assertTrue(Robolectric.setupActivity(ImageSelectActivity.class).isFinishing());
    }
}
