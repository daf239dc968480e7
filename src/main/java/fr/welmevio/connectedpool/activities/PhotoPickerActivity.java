/*
 * Extends the cropper library's CropImageActivity with its own layout and toolbar. The picked
 * image's URI, mPickedImageUri, comes from the parent class. onImagePicked previews that image,
 * cut to the aspect-ratio extras, through decode and cropToAspectRatio. Done calls cropAndFinish
 * only once an image has been picked.
 */
package fr.welmevio.connectedpool.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import fr.welmevio.connectedpool.R;

/**
 * The pool photo picker that AccountFragment starts with the cropper's intent (request 203): the
 * picked image is shown cut to the asked aspect ratio; Done hands the cropped image back
 * (CropImage.getActivityResult), back cancels.
 */
public class PhotoPickerActivity extends CropImageActivity {

    private ImageView photoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's setup runs first; this screen's layout then replaces the content view, so
        // the views below come from photo_picker_activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The toolbar arrow goes through onBackPressed, so it plays the same reverse animation as
        // the Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        photoImageView = findViewById(R.id.photoImageView);
        findViewById(R.id.optionTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a picked image, Done does nothing.
                if (mPickedImageUri != null) {
                    cropAndFinish();
                }
            }
        });
        // An image already known when the activity is created is previewed at once.
        if (mPickedImageUri != null) {
            onImagePicked(mPickedImageUri);
        }
    }

    @Override
    protected void onImagePicked(Uri uri) {
        try {
            // When an aspect-ratio extra is absent, 0 is passed for it.
            photoImageView.setImageBitmap(cropToAspectRatio(decode(uri),
                    getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 0),
                    getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 0)));
        } catch (Exception e) {
            // not readable: Done reports the error to the caller
            photoImageView.setImageDrawable(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the reverse animation applies to the closing screen.
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }
}
