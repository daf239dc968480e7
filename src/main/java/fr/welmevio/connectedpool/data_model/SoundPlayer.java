package fr.welmevio.connectedpool.data_model;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the short sound that ends an exchange with a device: a success or a failure tone.
 */
public class SoundPlayer {

    private static final int TONE_DURATION_MS = 200;
    private static SoundPlayer instance;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void playSound(boolean success) {
        try {
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            toneGenerator.startTone(success ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, TONE_DURATION_MS);
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, TONE_DURATION_MS + 50);
        } catch (RuntimeException e) {
            // no audio output: the sound is left out
            Log.e("SoundPlayer", "no tone: " + e.getMessage());
        }
    }
}
