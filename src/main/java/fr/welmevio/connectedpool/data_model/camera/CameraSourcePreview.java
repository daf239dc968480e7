/*
 * Starts a CameraSource on this view's SurfaceView once both start() has been called and the
 * surface exists, whichever comes last. surfaceCreated and start() both go through startIfReady().
 * After the camera starts, the overlay is given the preview size and facing.
 */
package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera's preview in a SurfaceView; the camera starts once both a start was asked and
 * the surface exists. The overlay given to start() is told the preview size for its drawing.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                // Errors are only logged here, and mStartRequested stays set, so a later
                // surfaceCreated tries again.
                try {
                    startIfReady();
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared; the camera keeps running until stop() is called.
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView, 0);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source stops the current one first and then replaces it with null, leaving
        // nothing to start.
        if (cameraSource == null) {
            stop();
        }
        // The overlay is stored before startIfReady so that it receives the camera info on this
        // start.
        mOverlay = overlay;
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Set to null so that later stop() or release() calls do nothing.
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                mOverlay.setCameraInfo(mCameraSource.getPreviewWidth(), mCameraSource.getPreviewHeight(), mCameraSource.getCameraFacing());
            }
            // Cleared only after a successful start, so a recreated surface does not restart the
            // camera without a new start().
            mStartRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The surface view fills the whole view, whatever the preview's aspect.
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
