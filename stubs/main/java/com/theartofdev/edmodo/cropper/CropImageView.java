package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the cropper library's view (see CropImage): only its guidelines option is used by
 * the app; the crop itself is done by CropImageActivity.
 */
public class CropImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private CropImageView() {
    }
}
