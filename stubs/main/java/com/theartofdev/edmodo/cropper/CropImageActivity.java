package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cropper library's activity (see CropImage). It asks the system for an image
 * (ACTION_GET_CONTENT, image/*), cuts the largest centred part of the asked aspect ratio out of it,
 * writes that as a JPEG into the cache and finishes with RESULT_OK and its Uri
 * (CropImage.getActivityResult), or with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
 * Subclasses may show the picked image first: override onImagePicked and call cropAndFinish.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final String STATE_PICKED_URI = "CROP_IMAGE_PICKED_URI";

    protected Uri mPickedImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
        } else {
            mPickedImageUri = savedInstanceState.getParcelable(STATE_PICKED_URI);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PICKED_URI, mPickedImageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                mPickedImageUri = data.getData();
                onImagePicked(mPickedImageUri);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /** Called once an image has been picked; by default it is cropped at once. */
    protected void onImagePicked(Uri uri) {
        cropAndFinish();
    }

    /** Crops the picked image and finishes with the result (or the error). */
    protected void cropAndFinish() {
        Intent result = new Intent();
        try {
            Bitmap cropped = cropToAspectRatio(decode(mPickedImageUri),
                    getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 0),
                    getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 0));
            File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(Activity.RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    protected Bitmap decode(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    /** The largest centred part of the bitmap whose sides are in the ratio x:y (0:0 keeps it whole). */
    public static Bitmap cropToAspectRatio(Bitmap source, int x, int y) {
        if (x <= 0 || y <= 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if ((long) width * y > (long) height * x) {
            width = (int) ((long) height * x / y);
        } else {
            height = (int) ((long) width * y / x);
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                Math.max(width, 1), Math.max(height, 1));
    }
}
