/*
 * A static entry point for the picker. A caller sets a listener and optionally a size limit, then
 * calls PickImageFromGallery or PickImageFromCapture. Each stores the pick type in static state
 * and starts ImageSelectActivity from the current activity. That activity reads the type and
 * listener back, so the listener must be set before a pick starts.
 */
package com.quasario.imagepickerforhanoi;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

public class ImageSelector {

    /**
     * Mutable limits read by ImageSelectActivity when downscaling; SetImageSize changes them for
     * every later pick.
     */
    public static int IMAGE_WIDTH_MAX = 1280;
    public static int IMAGE_HEIGHT_MAX = 640;



    public enum EnumPickImageType {
        Enum_None,
        Enum_From_Gallery,
        Enum_From_Capture,
    }

    static EnumPickImageType mCurrentPickImageType = EnumPickImageType.Enum_None;
    static ImageSelectorListener mImageSelectorListener;
    static Activity context;
    static ImageSelector instance;

    public static ImageSelector Instance(){
        if(instance == null){
            instance = new ImageSelector();
        }
        return instance;
    }

    Activity GetCurrentActivity() {

        try {
            // The activity is read by reflection from the static currentActivity field of
            // com.unity3d.player.UnityPlayer; any lookup failure is printed and leaves context
            // unchanged.
            Class<?> jc = Class.forName("com.unity3d.player.UnityPlayer");
            Field jo = jc.getField("currentActivity");
            context = (Activity) jo.get(jc);

        } catch (Exception e)

        {
            System.out.println(e.getMessage());
        }

        return context;
    }

    public static void SetImageSize(int width, int height){
        IMAGE_WIDTH_MAX = width;
        IMAGE_HEIGHT_MAX = height;
    }
    public  void SetImageSelectorListener(ImageSelectorListener app){
        mImageSelectorListener = app;
    }

    public void PickImageFromGallery(){
        mCurrentPickImageType = EnumPickImageType.Enum_From_Gallery;
        GoToPickImage();
    }

    public   void PickImageFromCapture() {
        mCurrentPickImageType = EnumPickImageType.Enum_From_Capture;
        GoToPickImage();
    }

    private  void GoToPickImage(){
        // The first activity found is kept in the static context and reused for later picks.
        if(context == null)
            context = Instance().GetCurrentActivity();

        if(context == null)
            return ;

        Intent i = new Intent(context, ImageSelectActivity.class);
        context.startActivity(i);
    }

}
