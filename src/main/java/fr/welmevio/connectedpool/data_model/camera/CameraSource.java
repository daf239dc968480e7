/*
 * Runs a camera (android.hardware.Camera) and feeds its preview frames to a vision detector.
 * Builder writes the wanted facing, size, frame rate, focus and flash into one instance. start()
 * opens the camera through createCamera(), which picks the nearest supported settings and installs
 * a two-buffer preview callback, then starts a thread running processFrames(). The callback and
 * that thread share the pending-frame fields under mFrameLock: the callback parks the newest
 * frame, and the thread takes it, runs the detector and returns the buffer to the camera. stop()
 * ends the thread before releasing the camera.
 */
package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A camera (android.hardware.Camera) whose preview frames go, one at a time and always the
 * latest, to a vision detector on a thread of its own. Built by Builder; started on a surface by
 * CameraSourcePreview.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Held by start, stop and setFlashMode, and always taken before mFrameLock where both are
     * needed, so the two locks are acquired in one order.
     */
    private final Object mCameraLock = new Object();
    private final Detector<?> mDetector;
    private final Context mContext;
    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    /**
     * Volatile because processFrames reads it without mCameraLock when it hands buffers back; null
     * while stopped.
     */
    private volatile Camera mCamera;
    /**
     * Filled by createCamera from the chosen preview size, so these stay 0 until the first start.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mRotation;
    private Thread mProcessingThread;

    // the latest frame not yet handed to the detector
    private final Object mFrameLock = new Object();
    /**
     * Guarded by mFrameLock; mActive tells processFrames whether to keep waiting for frames or to
     * return.
     */
    private boolean mActive;
    private byte[] mPendingData;
    private long mPendingTime;
    /**
     * Incremented for every frame delivered, including frames replaced before being read, so the
     * ids the detector sees can skip.
     */
    private int mPendingId;

    /**
     * Every setter writes straight into the one CameraSource made in the constructor, and build()
     * returns that same object.
     */
    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mRequestedWidth = width;
            mSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /** Opens the camera, shows its preview on the holder and starts the detection. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open does nothing and keeps the running camera.
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }
            mCamera = createCamera();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Set before the thread starts so processFrames does not find mActive false and return
            // at once.
            synchronized (mFrameLock) {
                mActive = true;
            }
            mProcessingThread = new Thread(this::processFrames, "camera-frames");
            mProcessingThread.start();
        }
        return this;
    }

    /** Closes the camera; the detector is kept for a next start. */
    public void stop() {
        synchronized (mCameraLock) {
            // Clearing mActive and notifying wakes processFrames from its wait so that it returns;
            // the pending buffer is dropped with it.
            synchronized (mFrameLock) {
                mActive = false;
                mPendingData = null;
                mFrameLock.notifyAll();
            }
            if (mProcessingThread != null) {
                try {
                    // Waits for any detector call in progress to end before the camera is
                    // released, so the thread never hands a buffer back to a released camera.
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mProcessingThread = null;
            }
            // mCamera is set to null after release so that a later start opens a new camera.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /** Closes the camera and releases the detector. */
    public void release() {
        stop();
        mDetector.release();
    }

    /** Sets the flash of the running camera; false when the camera does not offer that mode. */
    public boolean setFlashMode(String mode) {
        // mFlashMode changes only on success, so createCamera applies the same mode on the next
        // start.
        synchronized (mCameraLock) {
            if (mCamera != null && mode != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> modes = parameters.getSupportedFlashModes();
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                    mCamera.setParameters(parameters);
                    mFlashMode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    int getPreviewWidth() {
        return mPreviewWidth;
    }

    int getPreviewHeight() {
        return mPreviewHeight;
    }

    int getCameraFacing() {
        return mFacing;
    }

    private Camera createCamera() throws IOException {
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches; when none matches, an IOException is raised
        // before anything is opened.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                id = i;
                break;
            }
        }
        if (id == -1) {
            throw new IOException("no camera facing " + mFacing);
        }
        Camera camera = Camera.open(id);
        // Any runtime failure while configuring releases the opened camera and rethrows, so
        // start() fails without holding the device.
        try {
        Camera.Parameters parameters = camera.getParameters();

        // the supported preview size nearest to the one asked
        Camera.Size best = null;
        // Distance is the sum of the width and height differences: for 1024x768, 1280x720 scores
        // 304 and 800x600 scores 392, so 1280x720 wins. Ties keep the earlier size.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight)
                    < Math.abs(best.width - mRequestedWidth) + Math.abs(best.height - mRequestedHeight)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        Camera.Size previewSize = parameters.getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;

        // the supported frame rate range nearest to the one asked (ranges are in fps * 1000)
        int fps = (int) (mRequestedFps * 1000.0f);
        // For example, 30 fps gives 30000; the range [15000, 30000] scores 15000 and [30000,
        // 30000] scores 0, so the fixed 30 fps range is chosen.
        int[] bestRange = null;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                if (bestRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1])
                        < Math.abs(fps - bestRange[0]) + Math.abs(fps - bestRange[1])) {
                    bestRange = range;
                }
            }
        }
        if (bestRange != null) {
            parameters.setPreviewFpsRange(bestRange[0], bestRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        // the frames' rotation for the display's orientation
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        // For a back camera the angle is the sensor orientation minus the display rotation; for a
        // front camera it is their sum. A back sensor at 90 on an upright display gives 90, so
        // mRotation is 1. A front sensor at 270 gives 270, while the display is set to (360 - 270)
        // % 360 = 90 because the front preview is mirrored.
        int angle = info.facing == CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        mRotation = angle / 90;
        camera.setDisplayOrientation(info.facing == CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);
        parameters.setRotation(angle);

        if (mFocusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        if (mFlashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        camera.setParameters(parameters);

        // two buffers: one being filled by the camera while the other is read by the detector
        int bufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // NV21 uses 12 bits a pixel, so a 1280x720 preview needs 1280*720*12/8 = 1382400 bytes,
        // plus 1.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (mFrameLock) {
                    // Replacing an unread frame keeps only the newest one. Without handing the old
                    // buffer back, both buffers would end up held and the camera would deliver no
                    // more frames.
                    if (mPendingData != null) {
                        // the older frame was not read in time: its buffer goes back to the camera
                        camera.addCallbackBuffer(mPendingData);
                    }
                    mPendingData = data;
                    mPendingTime = SystemClock.elapsedRealtime();
                    mPendingId++;
                    mFrameLock.notifyAll();
                }
            }
        });
        return camera;
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
    }

    /** The detection thread: hands the latest frame to the detector, then its buffer back to the camera. */
    private void processFrames() {
        // Loops until mActive is false or the wait is interrupted. The frame is built under the
        // lock but the detector runs outside it, so the callback can park a newer frame in the
        // meantime.
        while (true) {
            byte[] data;
            Frame frame;
            synchronized (mFrameLock) {
                while (mActive && mPendingData == null) {
                    try {
                        mFrameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!mActive) {
                    return;
                }
                data = mPendingData;
                mPendingData = null;
                frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), mPreviewWidth, mPreviewHeight, ImageFormat.NV21)
                        .setId(mPendingId)
                        .setTimestampMillis(mPendingTime)
                        .setRotation(mRotation)
                        .build();
            }
            // A failing detector call is logged and skips only that frame; the finally block hands
            // the buffer back to the camera, read once from mCamera, unless the camera is already
            // gone.
            try {
                mDetector.receiveFrame(frame);
            } catch (RuntimeException e) {
                android.util.Log.e("CameraSource", "detector failed on a frame", e);
            } finally {
                Camera camera = mCamera;
                if (camera != null) {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
