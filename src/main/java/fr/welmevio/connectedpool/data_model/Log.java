package fr.welmevio.connectedpool.data_model;

/**
 * The app's log, written to the Android log.
 */
public class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
