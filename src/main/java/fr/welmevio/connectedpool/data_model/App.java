package fr.welmevio.connectedpool.data_model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumSet;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.com.ble.BLEUtilitaires;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * The application: the signed-in user (JSON and token, kept in SharedPreferences across restarts,
 * {} and "" when logged out), the app kind (pool or garden), the feature switches, the Volley queue
 * and image loader, the popups and the flags the screens share.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /** Switches of the features the code tests with isFeatureAvailable. */
    public enum Feature {
        dataUsageConsent
    }

    /** Tag given to requests queued without one. */
    private static final String DEFAULT_REQUEST_TAG = "default";

    private static final String PREFERENCES = "app";
    private static final String KEY_USER_JSON = "userJSON";
    private static final String KEY_USER_TOKEN = "userToken";
    /** "pool" or "garden"; the default is the string resource app_kind. */
    private static final String KEY_APP_KIND = "appKind";

    private static App instance;

    public LocationManager locationManager;
    public boolean mJustAskedBTActivation = false;
    public boolean mJustAskedGPSActivation = false;
    public boolean noLocationPermission = false;
    public boolean ongoingDFU = false;
    public boolean isInForeground = false;

    private final EnumSet<Feature> features = EnumSet.of(Feature.dataUsageConsent);
    private JSONObject userJSON;
    private String userToken;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private InfoManager infoManager;
    private AlertDialog moduleUpdateDialog;
    private AlertDialog sessionExpiredDialog;
    private AlertDialog deprecatedDialog;
    private int startedActivities = 0;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        infoManager = new InfoManager();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        SharedPreferences preferences = getPreferences();
        userToken = preferences.getString(KEY_USER_TOKEN, "");
        try {
            userJSON = new JSONObject(preferences.getString(KEY_USER_JSON, "{}"));
        } catch (JSONException e) {
            userJSON = new JSONObject();
        }
        registerActivityLifecycleCallbacks(this);
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    //region User

    /** The signed-in user as the server sent it; {} when logged out, never null. */
    public JSONObject getUserJSON() {
        return userJSON;
    }

    public void setUserJSON(JSONObject userJSON) {
        this.userJSON = userJSON != null ? userJSON : new JSONObject();
        getPreferences().edit().putString(KEY_USER_JSON, this.userJSON.toString()).apply();
    }

    /** The session token sent in the Authorization header; "" when logged out, never null. */
    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken != null ? userToken : "";
        getPreferences().edit().putString(KEY_USER_TOKEN, this.userToken).apply();
    }

    //endregion

    //region App kind and features

    public boolean isConnectedGardenBased() {
        return "garden".equals(getPreferences().getString(KEY_APP_KIND, getString(R.string.app_kind)));
    }

    public boolean isConnectedPoolBased() {
        return !isConnectedGardenBased();
    }

    public boolean isFeatureAvailable(Feature feature) {
        return features.contains(feature);
    }

    /** Product family of the Bluetooth UUIDs (BleUUID): 1 is the full set of products. */
    public int getClientID() {
        return 1;
    }

    public boolean isBluetoothLEStarted() {
        return BLEUtilitaires.isBluetoothLEStarted(this);
    }

    //endregion

    //region Requests

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /** Queues the request under its own tag, or under "default" when it has none. */
    public <T> void addToRequestQueue(Request<T> request) {
        if (request.getTag() == null) {
            request.setTag(DEFAULT_REQUEST_TAG);
        }
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    //endregion

    //region Popups

    public InfoManager getInfoManager() {
        return infoManager;
    }

    /** The session is no longer valid: OK logs out (Networking posts UserEvent "logout"); shown once at a time. */
    public void showSessionExpiredPopup(Activity activity) {
        if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
            return;
        }
        infoManager.hide();
        sessionExpiredDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.sessionExpiredMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> Networking.logout())
                .show();
    }

    /** The server refuses this version of the app: OK opens the app's store page; shown once at a time. */
    public void showDeprecatedPopup(final Activity activity) {
        if (deprecatedDialog != null && deprecatedDialog.isShowing()) {
            return;
        }
        infoManager.hide();
        deprecatedDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.deprecatedVersionMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Log.e("App", "no store to open");
                    }
                })
                .show();
    }

    /** Tells that changes of a module wait to be written to it; shown once until hidden. */
    public void showModuleUpdatePopup(Activity activity) {
        if (moduleUpdateDialog != null && moduleUpdateDialog.isShowing()) {
            return;
        }
        moduleUpdateDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.moduleUpdatePendingMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void hideModuleUpdatePopup() {
        if (moduleUpdateDialog != null) {
            moduleUpdateDialog.dismiss();
            moduleUpdateDialog = null;
        }
    }

    //endregion

    /**
     * The detail screen of a product, naming the product and the screen's garden and pool as
     * BaseActivity reads them (a fragment's launch does not go through BaseActivity.startActivity).
     */
    public static Intent getControllerViewIntent(Context context, Product product) {
        Intent intent = new Intent(context, ControllerInformationActivity.class);
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            if (activity.connectedGarden != null) {
                intent.putExtra("connectedGarden", activity.connectedGarden.getRemoteIdentifier());
            }
            if (activity.connectedPool != null) {
                intent.putExtra("connectedPool", activity.connectedPool.getRemoteIdentifier());
            }
        }
        if (product != null) {
            DataManager.getInstance().addProductToDevicesList(product);
            intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
        }
        return intent;
    }

    //region ActivityLifecycleCallbacks: isInForeground

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (!isInForeground) {
            BLE_Scanner.getInstance().startBLEScanDevices();
        }
        isInForeground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        isInForeground = startedActivities > 0;
        if (!isInForeground) {
            BLE_Scanner.getInstance().stopBLEScanDevices();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    //endregion
}
