package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * View drawn over the camera preview: draws each of its graphics, whose coordinates are those of
 * the camera's preview frames, scaled to the view (and mirrored for a front camera).
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private final Set<T> mGraphics = new HashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;

    /** One thing drawn over the preview; draw() uses translateX/Y to place frame coordinates. */
    public static abstract class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float scaled = x * mOverlay.mWidthScaleFactor;
            return mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /** The size of the preview frames and the camera's facing, for the scaling of the graphics. */
    void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
            }
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
