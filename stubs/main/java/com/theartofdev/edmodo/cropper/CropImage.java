package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the image cropper library (com.theartofdev.edmodo:android-image-cropper), which
 * Maven Central does not serve. The entry points the app calls: a builder for the crop intent
 * (guidelines, aspect ratio) and the reading of the activity result. The work is done by
 * {@link CropImageActivity}: pick an image, crop it to the asked aspect ratio, hand back its Uri.
 */
public final class CropImage {

    public static final String CROP_IMAGE_EXTRA_ASPECT_RATIO_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X";
    public static final String CROP_IMAGE_EXTRA_ASPECT_RATIO_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y";
    public static final String CROP_IMAGE_EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
    public static final String CROP_IMAGE_EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    public static final String CROP_IMAGE_EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result that CropImageActivity set, or null when there is no result intent. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private int aspectRatioX;
        private int aspectRatioY;

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** 0:0 (the default) keeps the picked image whole. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
            }
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_GUIDELINES, guidelines.name());
            intent.putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_X, aspectRatioX);
            intent.putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            return intent;
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image (a JPEG file in the app's cache). */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
