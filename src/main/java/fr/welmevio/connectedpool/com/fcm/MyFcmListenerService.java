package fr.welmevio.connectedpool.com.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Push messages: keeps the cloud told of this device's push token.
 */
public class MyFcmListenerService {

    private static final String PREFERENCES = "fcm";

    /**
     * Sends the token to the cloud when the signed-in user has not sent this one yet; it is kept
     * once the server took it.
     */
    public static void checkNewToken(final String token, Context context) {
        if (token == null || token.isEmpty() || App.getInstance().getUserToken().isEmpty()) {
            return;
        }
        final SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final String key = "token_" + App.getInstance().getUserJSON().optString("id");
        if (token.equals(preferences.getString(key, ""))) {
            return;
        }
        Networking.sendPushToken(token, new Runnable() {
            @Override
            public void run() {
                preferences.edit().putString(key, token).apply();
            }
        }, null);
    }
}
