package fr.welmevio.connectedpool.com.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Push messages: the app's Firebase messaging service. It keeps the cloud told of this device's
 * push token and hands each message to the screens as a GCMEvent.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String PREFERENCES = "fcm";

    @Override
    public void onNewToken(String token) {
        checkNewToken(token, this);
    }

    /**
     * The message's data gives the event: "type" (e.g. "updateModule") and "message" (for a module
     * update, the serial number or platform id of the device).
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        EventBus.getDefault().post(new GCMEvent(data.get("type"), data.get("message")));
    }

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
