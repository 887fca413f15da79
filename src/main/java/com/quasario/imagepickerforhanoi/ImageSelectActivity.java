/*
 * A short-lived activity runs one image pick. onCreate requests storage permissions, sets up cache
 * file paths in init, then opens either the gallery picker or the camera, depending on the pick
 * type that ImageSelector stored in static state before starting it. onActivityResult decodes the
 * returned image, and saveBitmapFile downscales it and writes it to a cache file. The path then
 * goes to ImageSelector's static listener, and the activity finishes. init must run before any
 * launch method, since those methods read the File and Uri fields it sets.
 */
package com.quasario.imagepickerforhanoi;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSelectActivity extends Activity {

    Intent GalleryIntent, CaptureIntent, CropIntent;


    /**
     * Absolute paths that onActivityResult decodes and overwrites; they name the same files as
     * file_gallery and file_capture_1.
     */
    String file_full_path_gallery, file_full_path_camera;

    public static final int RequestPermissionCode  = 1 ;

    /**
     * Distinct request codes let onActivityResult tell which launch returned.
     */
    public static final int REQUEST_CAPTURE = 11;
    public static final int REQUEST_GALLERY = 12;
    public static final int REQUEST_CROP_CAPTURE = 13;
    public static final int REQUEST_CROP_GALLERY = 14;

    String file_name_gallery = "hanoi_file_gallery", file_name_camera = "hanoi_file_camera";
    File file_gallery, file_capture_1, file_capture_2;

    /**
     * The read_only Uris point at the source image; the to_write Uris are where a crop is asked to
     * write its output.
     */
    Uri uri_gallery_read_only, uri_gallery_to_write, uri_capture_to_write, uri_capture_read_only;

    /**
     * Crop output size in pixels; the aspect values equal the size, so 512 by 512 asks for a
     * square 1:1 crop.
     */
    public static final int IMAGE_WIDTH = 512;
    public static final int IMAGE_HEIGHT = 512;
    public static final int IMAGE_ASPECT_X = IMAGE_WIDTH;
    public static final int IMAGE_ASPECT_Y = IMAGE_HEIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestPermissions is asynchronous, so the picker is launched below without waiting for
        // the user's answer.
        EnableRuntimePermission();
        init();


       // Enum_None finishes at once without calling the listener.
       if(ImageSelector.mCurrentPickImageType == ImageSelector.EnumPickImageType.Enum_From_Gallery)
            GetImageFromGallery();
       else if(ImageSelector.mCurrentPickImageType == ImageSelector.EnumPickImageType.Enum_From_Capture)
            GetImageFromCamera();
       else
           finish();
    }

    public void init(){
        String cacheDir = FileTool.getCacheDir(this);
        file_full_path_gallery = cacheDir +  "/" + file_name_gallery;
        // file_full_path_camera names the same file as file_capture_1, so the path decoded after
        // capture is the file the camera was told to write.
        file_full_path_camera = cacheDir +  "/" + file_name_camera;

        file_capture_1 = new File(cacheDir, file_name_camera);
        String file_name_capture_2 = "hanoi_file_capture_2";
        file_capture_2 = new File(cacheDir, file_name_capture_2);
        file_gallery = new File(cacheDir, file_name_gallery);

        uri_capture_to_write = Uri.fromFile(file_capture_2);
        uri_gallery_to_write = Uri.fromFile(file_gallery);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote the full-size photo to file_capture_1 via EXTRA_OUTPUT; it is decoded,
        // downscaled and saved over the same path; the listener is told only when that worked.
        if(requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK){
            Bitmap bitmap = BitmapFactory.decodeFile(file_full_path_camera);
            if(saveBitmapFile(bitmap, file_full_path_camera))
                ImageSelector.mImageSelectorListener.OnImagePicked(file_full_path_camera);
            this.finish();
        }
        else if(requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            // getting data
            if(data == null)
                return;

            // A gallery result with null data returns above without finishing; otherwise getBitmap
            // reads the full-size image through the content resolver before it is downscaled.
            uri_gallery_read_only = data.getData();
            try {
                // save and notify unity
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri_gallery_read_only);
                if(saveBitmapFile(bitmap, file_full_path_gallery))
                    ImageSelector.mImageSelectorListener.OnImagePicked(file_full_path_gallery);

            } catch (IOException e) {
                e.printStackTrace();
            }
            this.finish();
        }
        else if(requestCode == REQUEST_CROP_GALLERY && resultCode == RESULT_OK) {
            this.finish();
        }
        else if(requestCode == REQUEST_CROP_CAPTURE && resultCode == RESULT_OK) {
            // The crop activity wrote to file_capture_2 through uri_capture_to_write, so that path
            // is reported without being re-encoded.
            ImageSelector.mImageSelectorListener.OnImagePicked(file_capture_2.getAbsolutePath());
            this.finish();
        }
        else if(resultCode == RESULT_CANCELED){
            this.finish();
        }

    }



    /**
     * Downscales to the ImageSelector maximum, then writes PNG when the bitmap has alpha, since
     * JPEG drops transparency, else JPEG; both at quality 100. False when there is no bitmap or
     * the file could not be written.
     */
    public boolean saveBitmapFile(Bitmap bitmap, String path){
        if(bitmap == null)
            return false;
        // The limits come from ImageSelector, 1280 by 640 unless SetImageSize changed them.
        Bitmap bitmap_resize = BitmapTool.getResizedBitmap(bitmap, ImageSelector.IMAGE_WIDTH_MAX, ImageSelector.IMAGE_HEIGHT_MAX);
        File file = new File(path);
        // Opening the stream truncates the file, so when the source and target paths are the same,
        // as after capture, the image must already be fully decoded, as it is in onActivityResult.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            boolean saved;
            if(bitmap_resize.hasAlpha())
                saved = bitmap_resize.compress(Bitmap.CompressFormat.PNG, 100, bos);
            else
                saved = bitmap_resize.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void GetImageFromCamera(){
        // Deleting the old capture means that if the camera writes nothing, decodeFile returns
        // null, saveBitmapFile returns false and the listener is not called with a stale photo.
        if(file_capture_1.exists())
            file_capture_1.delete();

        CaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            CaptureIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // On N and later this is a FileProvider content Uri, so the camera app can write into the
        // app's cache file.
        uri_capture_read_only = FileTool.getUri(this, "com.quasario.derek.hanoigame.fileProvider", file_capture_1);
        CaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri_capture_read_only);
        // The image is read from the EXTRA_OUTPUT file, not from data in the result intent.
        CaptureIntent.putExtra("return-data", false);

        startActivityForResult(CaptureIntent, REQUEST_CAPTURE);
    }

    public void GetImageFromGallery(){
        GalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chooser lets the user pick which gallery app handles ACTION_PICK; the result comes
        // back under REQUEST_GALLERY.
        startActivityForResult(Intent.createChooser(GalleryIntent, "Select Image From Gallery"), REQUEST_GALLERY);
    }

    public void CropImageFromGallery(){
        if(file_gallery.exists())
            file_gallery.delete();

        try {
            // The crop action has no guaranteed handler; if none exists, ActivityNotFoundException
            // is caught and the activity stays open with no result.
            CropIntent = new Intent("com.android.camera.action.CROP");
            CropIntent.setDataAndType(uri_gallery_read_only, "image/*");
            CropIntent.putExtra("crop", "true");
            CropIntent.putExtra("outputX", IMAGE_WIDTH);
            CropIntent.putExtra("outputY", IMAGE_HEIGHT);
            CropIntent.putExtra("aspectX", IMAGE_ASPECT_X);
            CropIntent.putExtra("aspectY", IMAGE_ASPECT_Y);
            CropIntent.putExtra("scaleUpIfNeeded", true);
            CropIntent.putExtra("return-data", false);
            // The crop writes to file_gallery, but a REQUEST_CROP_GALLERY result only finishes the
            // activity without notifying the listener.
            CropIntent.putExtra("output", uri_gallery_to_write);
            CropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri_gallery_read_only);
            this.sendBroadcast(mediaScanIntent);


            startActivityForResult(CropIntent, REQUEST_CROP_GALLERY);
        }
        catch(ActivityNotFoundException e){

        }
    }

    public void CropImageFromCapture(){
        // The old crop output is removed so that the file read after REQUEST_CROP_CAPTURE comes
        // from this crop.
        if(file_capture_2.exists())
            file_capture_2.delete();

        try {
            CropIntent = new Intent("com.android.camera.action.CROP");
            CropIntent.setDataAndType(uri_capture_read_only, "image/*");
            CropIntent.putExtra("crop", "true");
            CropIntent.putExtra("outputX", IMAGE_WIDTH);
            CropIntent.putExtra("outputY", IMAGE_HEIGHT);
            CropIntent.putExtra("aspectX", IMAGE_ASPECT_X);
            CropIntent.putExtra("aspectY", IMAGE_ASPECT_Y);
            CropIntent.putExtra("scaleUpIfNeeded", true);
            CropIntent.putExtra("return-data", false);
            CropIntent.putExtra("output", uri_capture_to_write);

            CropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri_capture_read_only);
            this.sendBroadcast(mediaScanIntent);

            startActivityForResult(CropIntent, REQUEST_CROP_CAPTURE);
        }
        catch(ActivityNotFoundException e){

        }
    }

    public void EnableRuntimePermission(){
        // When the system would show a rationale for both permissions, nothing is requested;
        // otherwise, on M and later, both are requested together under RequestPermissionCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    RequestPermissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, for WRITE_EXTERNAL_STORAGE, is checked; an empty array from an
        // interrupted request also counts as denied.
        if (requestCode == RequestPermissionCode
                && !(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(ImageSelectActivity.this, "Permission Canceled", Toast.LENGTH_LONG).show();
        }
    }
}
