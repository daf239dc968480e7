/*
 * Checks that CameraSource opens the camera whose info reports back-facing and starts its preview.
 * A preview buffer must reach the detector as a Frame with the chosen preview size, and stop must
 * release the camera. Frames arrive asynchronously, so the test polls a thread-safe list.
 */
package fr.welmevio.connectedpool.data_model.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The camera source: the back camera's preview frames reach the detector, the camera is closed on stop. */
@RunWith(RobolectricTestRunner.class)
public class CameraSourceTest {

    @Test
    public void previewFramesOfTheBackCameraGoToTheDetector() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The front camera takes id 0 and the back camera id 1, so an opened id of 1 shows that
        // the facing was matched rather than the first id taken.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // CopyOnWriteArrayList is used because detect may run on another thread while the wait
        // loop below reads the list.
        List<Frame> frames = new CopyOnWriteArrayList<>();
        Detector<String> detector = new Detector<String>() {
            @Override
            public SparseArray<String> detect(Frame frame) {
                frames.add(frame);
                return new SparseArray<>();
            }
        };
        detector.setProcessor(new Detector.Processor<String>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<String> detections) {
            }
        });

        CameraSource source = new CameraSource.Builder(RuntimeEnvironment.getApplication(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(1600, 1024).setRequestedFps(15.0f).build();
        source.start(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // mCamera is private, so it is read by reflection to inspect its Robolectric shadow.
        Camera camera = ReflectionHelpers.getField(source, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        int width = source.getPreviewWidth();
        int height = source.getPreviewHeight();
        // The buffer holds width * height * 3 / 2 bytes plus one. For a 1600x1024 preview that
        // would be 2457600 + 1 = 2457601 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[width * height * 3 / 2 + 1]);
        // Waits at most 200 rounds of 10 ms, about two seconds, for the frame to reach the
        // detector.
        for (int i = 0; i < 200 && frames.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, frames.size());
        assertEquals(width, frames.get(0).getMetadata().getWidth());
        assertEquals(height, frames.get(0).getMetadata().getHeight());

        // stop must release the camera that start opened, which the shadow reports.
        source.stop();
        assertTrue(shadowOf(camera).isReleased());
    }
}
