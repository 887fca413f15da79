/*
 * Callback that receives the absolute path of the saved picked image.
 */
package com.quasario.imagepickerforhanoi;

public interface ImageSelectorListener {
    void OnImagePicked(final String filePath);
}
