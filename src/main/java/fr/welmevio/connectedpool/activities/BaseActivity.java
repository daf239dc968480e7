/*
 * Shared base screen that carries the selected garden, pool, device and device to replace from one
 * screen to the next, and offers common Bluetooth, firmware-update, permission and account flows.
 * These objects travel only as identifiers: a remote id, a serial number or a BLE address. The
 * intent-launching overrides write them into each outgoing intent, onSaveInstanceState writes them
 * on recreation, and onCreate turns them back into objects through DataManager. The activity
 * registers on EventBus in onPostCreate and unregisters in onDestroy, so it receives events while
 * paused; most handlers therefore check isResumed first. onPause drops the BLE connection unless a
 * subclass sets doNotDisconnect. ensureBleIsAvailable runs a chain of location permission, then
 * location services, then Bluetooth activation, which continues in onRequestPermissionsResult and
 * onActivityResult.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Subclasses fill in the empty hooks deviceDidUpdate and bleTimeoutStop. Their own code after
 * super.onCreate can rely on the context fields and mThisActivity already being set.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code for the system location settings screen. onActivityResult lets this code
     * through even without RESULT_OK, because that screen does not report RESULT_OK.
     */
    public static final int GPS_REQ = 5555;
    /**
     * True between onResume and onPause. The Bluetooth, product and user event handlers act only
     * while it is true, so an activity lower in the stack reacts to none of them.
     */
    public boolean isResumed = false;
    /**
     * When a subclass sets this, onPause keeps the BLE connection and the queued "devicesRequests"
     * network requests instead of ending them.
     */
    public boolean doNotDisconnect = false;
    /**
     * Restored in onCreate from the "connectedGarden" remote id. It is set to the first garden on
     * a type 1 garden event when still null.
     */
    public ConnectedGarden connectedGarden;
    public ConnectedPool connectedPool;
    /**
     * Resolved by serial number when one was passed, and by BLE address otherwise. The DataManager
     * lookup may return null, so the field can stay null even when an identifier was present.
     */
    public Product device;
    public Product deviceToReplace;
    /**
     * Recorded by launchBleDfuActivity. After the user picks a firmware file, it is passed again
     * as the "dfu" extra; while it is null, the picked file never starts BleDfuActivity.
     */
    public String dfuDeviceAddress;
    /**
     * Set to this at the end of onCreate. The anonymous listeners and loader callbacks below use
     * it, and it is null before that point.
     */
    public BaseActivity mThisActivity;
    /**
     * Byte limit read by mNameInputFilter on every edit. At its default of 0, the filter trims
     * every insertion to nothing, so a subclass must set it before the user types.
     */
    public int mMaxLenghtInputFilter;
    /**
     * Starts as an empty, never-shown dialog from onCreate so that onPause can always call dismiss
     * on it. Each BLE timeout popup replaces it, which lets onPause close whichever one is on
     * screen.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    /**
     * Reset to false on every onPause, so it starts false each time the screen comes back to the
     * foreground.
     */
    protected boolean statusHasBeenDone = false;
    /**
     * Set to true here after a permission result or a file pick, both of which pass through
     * onResume again. This class never sets it back to false.
     */
    protected boolean skipOnResume = false;
    protected TextView mEnteteTextView;
    /**
     * Request code for the file chooser started by openFile and handled in onActivityResult.
     */
    private static final int SELECT_FILE_REQ = 1;

    /**
     * Limits the field's final text to 63 UTF-8 bytes by dropping characters from the end of the
     * inserted text until the result fits. Example: with 62 ASCII bytes already present, typing
     * "é" (2 bytes) would give 64, so it is trimmed to "" and nothing is inserted.
     */
    protected InputFilter mPwdInputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String strSource = source.toString().substring(start, end);
            String strDest = dest.toString();
            // The text as it would read once dest[dstart, dend) is replaced by the inserted
            // characters; the length check is made on this string.
            String strTemp = strDest.substring(0, dstart) + strSource + strDest.substring(dend, strDest.length());

            // Stops once the inserted text is empty, even when the remaining dest alone is over
            // the limit. This means deletions, whose source is empty, are never blocked.
            while (utf8Length(strTemp) > 63 && !strSource.isEmpty()) {
                strSource = strSource.substring(0, strSource.length() - 1); // removes last char
                strTemp = strDest.substring(0, dstart) + strSource + strDest.substring(dend, strDest.length());
            }

            // Returning null tells the framework to accept the input unchanged; returning the
            // shortened string makes it insert that instead.
            if (strSource.equals(source.toString().substring(start, end))) return null;
            else return strSource;
        }
    };

    /**
     * Removes the characters listed in FORBIDDEN_CHARS from the inserted text, then limits the
     * whole field to 32 UTF-8 bytes using the same trimming loop as the password filter.
     */
    protected InputFilter mSsidInputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            final String FORBIDDEN_CHARS = "\\/:*?\"<>|&";
            String strSource = source.toString().substring(start, end);

            // Filter invalid SSID chars
            for (int i = 0; i < FORBIDDEN_CHARS.length(); i++) {
                // Each pass removes every occurrence of one forbidden character. Example: pasting
                // "a/b:c" leaves "abc".
                strSource = strSource.replace(String.valueOf(FORBIDDEN_CHARS.charAt(i)), "");
            }

            // Length check
            String strDest = dest.toString();
            String strTemp = strDest.substring(0, dstart) + strSource + strDest.substring(dend, strDest.length());
            while (utf8Length(strTemp) > 32 && !strSource.isEmpty()) {
                strSource = strSource.substring(0, strSource.length() - 1); // removes last char
                strTemp = strDest.substring(0, dstart) + strSource + strDest.substring(dend, strDest.length());
            }

            // Comparing against the original inserted text means a removed forbidden character
            // also makes the filter return its own string, even when no length trimming happened.
            if (strSource.equals(source.toString().substring(start, end))) return null;
            else return strSource;
        }
    };

    /**
     * Removes '&', '<' and '>' from the inserted text and limits the field to
     * mMaxLenghtInputFilter UTF-8 bytes. The limit is read at each call, so changing the field
     * affects later edits.
     */
    public InputFilter mNameInputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String strSource = source.toString().substring(start, end);

            // Filter invalid name chars
            strSource = strSource.replace("&", "");
            strSource = strSource.replace("<", "");
            strSource = strSource.replace(">", "");

            // Length check
            String strDest = dest.toString();
            String strTemp = strDest.substring(0, dstart) + strSource + strDest.substring(dend, strDest.length());
            while (utf8Length(strTemp) > mMaxLenghtInputFilter && !strSource.isEmpty()) {
                strSource = strSource.substring(0, strSource.length() - 1); // removes last char
                strTemp = strDest.substring(0, dstart) + strSource + strDest.substring(dend, strDest.length());
            }

            if (strSource.equals(source.toString().substring(start, end))) return null;
            else return strSource;
        }
    };

    /**
     * Rebuilds the context objects. Saved state wins over the intent; the intent is read only on a
     * first creation. For both the device and the device to replace, a serial number is preferred
     * and a BLE address is the fallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, and the keys are those written
        // by onSaveInstanceState. In that case the intent extras are ignored entirely.
        if (savedInstanceState != null) {
            String connectedGardenId = savedInstanceState.getString("connectedGarden");
            if (connectedGardenId != null) {
                connectedGarden = DataManager.getInstance().getConnectedGarden(connectedGardenId);
            }
            String connectedPoolId = savedInstanceState.getString("connectedPool");
            if (connectedPoolId != null) {
                connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolId);
            }
            // The address key is read only when no serial key exists, matching
            // onSaveInstanceState, which writes just one of the two.
            String deviceSN = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSN != null) {
                device = DataManager.getInstance().getDevice(deviceSN);
            } else {
                String deviceAddress = savedInstanceState.getString("deviceBleAddress");
                if (deviceAddress != null) {
                    device = DataManager.getInstance().getDeviceWithAddress(deviceAddress);
                }
            }
            String deviceToReplaceSN = savedInstanceState.getString("deviceToReplaceSerialNumber");
            if (deviceToReplaceSN != null) {
                deviceToReplace = DataManager.getInstance().getDevice(deviceToReplaceSN);
            } else {
                String deviceToReplaceAddress = savedInstanceState.getString("deviceToReplaceBleAddress");
                if (deviceToReplaceAddress != null) {
                    deviceToReplace = DataManager.getInstance().getDeviceWithAddress(deviceToReplaceAddress);
                }
            }
        } else {
            // These extras are the ones added by the startActivity and startActivityForResult
            // overrides of the launching BaseActivity.
            if (getIntent() != null) {
                String connectedGardenId = getIntent().getStringExtra("connectedGarden");
                if (connectedGardenId != null) {
                    connectedGarden = DataManager.getInstance().getConnectedGarden(connectedGardenId);
                }

                String connectedPoolId = getIntent().getStringExtra("connectedPool");
                if (connectedPoolId != null) {
                    connectedPool = DataManager.getInstance().getConnectedPool(connectedPoolId);
                }

                String serialNumber = getIntent().getStringExtra("deviceSerialNumber");
                if (serialNumber != null) {
                    device = DataManager.getInstance().getDevice(serialNumber);
                } else {
                    String address = getIntent().getStringExtra("deviceBleAddress");
                    if (address != null) {
                        device = DataManager.getInstance().getDeviceWithAddress(address);
                    }
                }
                String replaceSerialNumber = getIntent().getStringExtra("deviceToReplaceSerialNumber");
                if (replaceSerialNumber != null) {
                    deviceToReplace = DataManager.getInstance().getDevice(replaceSerialNumber);
                } else {
                    String replaceAddress = getIntent().getStringExtra("deviceToReplaceBleAddress");
                    if (replaceAddress != null) {
                        deviceToReplace = DataManager.getInstance().getDeviceWithAddress(replaceAddress);
                    }
                }
            }
        }

        // Must be set before any dialog listener, loader callback or onBackPressed uses
        // mThisActivity.
        mThisActivity = this;
        // A placeholder that is created but never shown, so the unconditional dismiss in onPause
        // has an object to call.
        mContinueCancelAlertDialog = new AlertDialog.Builder(this).create();
    }

    /**
     * Stores only identifiers, never the objects themselves. A device whose serial number and BLE
     * address are both empty is not saved at all, so it comes back as null after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (connectedGarden != null) {
            outState.putString("connectedGarden", connectedGarden.getRemoteIdentifier());
        }
        if (connectedPool != null) {
            outState.putString("connectedPool", connectedPool.getRemoteIdentifier());
        }
        if (device != null) {
            // The serial number is preferred, so the address key is written only when the serial
            // number is empty.
            if (!device.manufacturerData.getSN().isEmpty()) {
                outState.putString("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (!device.manufacturerData.getBleAddress().isEmpty()) {
                outState.putString("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        if (deviceToReplace != null) {
            if (!deviceToReplace.manufacturerData.getSN().isEmpty()) {
                outState.putString("deviceToReplaceSerialNumber", deviceToReplace.manufacturerData.getSN());
            } else if (!deviceToReplace.manufacturerData.getBleAddress().isEmpty()) {
                outState.putString("deviceToReplaceBleAddress", deviceToReplace.manufacturerData.getBleAddress());
            }
        }
    }

    /**
     * Plays the reverse transition on every screen except the splash screen. The check compares
     * the exact runtime class name, so only SplashActivity itself is excluded.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!mThisActivity.getClass().getName().equals(SplashActivity.class.getName())) {
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
        }
    }

    /**
     * Forwards only "updateModule" messages to deviceDidUpdate. Unlike the other handlers, it does
     * not check isResumed, so paused activities receive it as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent event) {
        if (event.type.equals("updateModule")) {
            deviceDidUpdate(event.message);
        }
    }

    /**
     * Empty hook for subclasses. It receives the message text of the event.
     */
    protected void deviceDidUpdate(String message) {
    }

    /**
     * Registering after onCreate has finished means no event handler runs before a subclass's
     * fields are initialised. The registration lasts until onDestroy, across any pauses.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;
    }

    /**
     * Clears the resumed flags, hides any progress indicator, ends the BLE link and cancels queued
     * device requests unless doNotDisconnect is set, closes the current continue/cancel dialog,
     * and only then calls super.
     */
    @Override
    protected void onPause() {
        isResumed = false;
        statusHasBeenDone = false;
        App.getInstance().getInfoManager().hide();
        if (!doNotDisconnect) {
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
        }
        // Closes the current continue/cancel dialog. Both BLE timeout popups are non-cancelable,
        // so without this one could stay on screen after the screen is left.
        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    /**
     * Counts the UTF-8 bytes in value. Example: "a" gives 1, "é" gives 2, "€" gives 3. Every Java
     * platform must support UTF-8, so the fallback of a one-byte array is not reached in practice.
     */
    protected int utf8Length(String value) {
        byte[] bytes = {0};
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes[0] = 0;
        }
        return bytes.length;
    }

    /**
     * Limits the field to a count of UTF-16 characters rather than bytes, which is the difference
     * from the three byte-based filters above. The limit is fixed when the filter is constructed.
     */
    protected class KeyInputFilter implements InputFilter {

        private int length;

        public KeyInputFilter(int length) {
            this.length = length;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String sourceString = source.toString();
            String destString = dest.toString();
            // Builds the text as it would read after the edit, with the inserted range placed
            // between the kept head and tail of dest.
            String newString = destString.substring(0, dstart) + sourceString.substring(start, end);
            newString = newString + destString.substring(dend, destString.length());
            if (newString.length() > length) {
                // Trims the excess from the end of the inserted range. Example: length 8,
                // dest "123456", typing "abc" gives 9 characters, an excess of 1, so "ab" is
                // inserted.
                return sourceString.substring(start, (end - (newString.length() - length)));
            }
            // Null accepts the input unchanged when the result fits within the limit.
            return null;
        }
    }

    /**
     * Enables or disables the view and dims it when disabled: the background alpha drops from 255
     * to 96, about 38 percent. Text dimming is applied only to the four exact class names listed;
     * other Button subclasses keep their text colour.
     */
    public void enableView(View view, boolean shouldEnable) {
        int enableAlpha = 255;
        int disableAlpha = 96;
        view.setEnabled(shouldEnable);

        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.setAlpha(shouldEnable ? enableAlpha : disableAlpha);
        }
        String className = view.getClass().getName();
        if (className.equals("android.widget.Button") || className.equals("android.widget.RadioButton") || className.equals("android.support.v7.widget.AppCompatButton") || className.equals("android.support.v7.widget.AppCompatRadioButton")) {
            Button button = (Button) view;
            // withAlpha replaces the alpha in every state of the colour list, so the pressed and
            // normal colours are dimmed alike.
            button.setTextColor(button.getTextColors().withAlpha(shouldEnable ? enableAlpha : disableAlpha));
        }
    }

    /**
     * Action of the Continue button in the first timeout popup. It shows progress again and
     * restarts waiting on the manager that owns the connection: the robot manager for manufacturer
     * type 0xfd with IPX type 2, and the general BleManager otherwise. device must be non-null
     * here.
     */
    public void bleTimeoutContinue() {
        App.getInstance().getInfoManager().showProgress(this);
        if (device.manufacturerData.getType() == 0xfd && device.ipxData.getmIpxType() == 2) {
            BleSweelerRobotManager.getInstance().startSecondTimeout();
        } else {
            BleManager.getInstance().startSecondTimeout();
        }
    }

    /**
     * Empty hook called by the cancel button of the first timeout popup and the OK button of the
     * second.
     */
    public void bleTimeoutStop() {
    }

    /**
     * First BLE timeout message. It hides progress and offers cancel (bleTimeoutStop) or continue
     * (bleTimeoutContinue). It cannot be dismissed by back or an outside tap, so the user must
     * pick one.
     */
    protected void showMsgBleTimeout1() {

        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        String message = String.format("%s %s", getString(R.string.horsdeportee), getString(R.string.appuyercontinuer));
        builder.setMessage(message);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutContinue();
            }
        });
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();

        // getButton returns the buttons only once the dialog is shown, which is why the colours
        // are applied after show().
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Second BLE timeout message, with a single OK button that leads to bleTimeoutStop; no retry
     * is offered this time. It is stored in the shared field so that onPause closes it.
     */
    protected void showMsgBleTimeout2() {
        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.horsdeportee);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BaseActivity.this.bleTimeoutStop();
            }
        });
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    protected boolean isUpdateAvailable(Product product) {
        boolean updateAvailable = false;

        updateAvailable = isBleUpdateAvailable(product);

        return updateAvailable;
    }

    /**
     * True only for a non-demo product connected directly by Bluetooth, with no parent Bluetooth
     * device, for which VersionManager says the user must be asked and that an update exists.
     * Either VersionManager check returning false makes the result false.
     */
    private boolean isBleUpdateAvailable(Product product) {

        boolean isAvailable = false;
        if (product.isDemo()) {
            return false;
        }

        if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() == null) {
            if (VersionManager.mustAskForUpdate(this, product, App.getInstance().getPackageName())) {
                if (VersionManager.isBleUpdateAvailable(this, product, App.getInstance().getPackageName())) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    public void showControllerUpdateRequiredPopup(final Product product) {
        this.showControllerUpdateRequiredPopup(product, null);
    }

    /**
     * Shows a non-cancelable popup whose only button starts a firmware update. Pressing it
     * dismisses the dialog and posts launchBleDfuActivity to the current thread's Handler, so the
     * launch runs after the dismiss has been handled.
     */
    public void showControllerUpdateRequiredPopup(final Product product, final Runnable completion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(product.generalData.getName());

        String message = String.format("%s. \n %s", getString(R.string.updateRequiredTitle), getString(R.string.updateRequiredText));

        builder.setMessage(message);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        launchBleDfuActivity(product);
                    }
                });
            }
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.show();
        // Center text
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        // Only a positive button is set on this dialog, so this lookup may return null and is
        // checked before use.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Tells the user that the product already runs the newest firmware, and appends the version
     * string from its manufacturer data in parentheses.
     */
    public void showControllerAlreadyUpToDatePopup(Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(product.generalData.getName());
        builder.setMessage(getString(R.string.controllerAlreadyUpToDateDescription) + " (" + product.manufacturerData.getVSoftString() + ")");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    public void launchBleDfuActivity(Product product) {
        launchBleDfuActivity(product, false);
    }

    /**
     * Records the product's BLE address for a later file pick, then starts BleDfuActivity with
     * request code 4641. If that activity reports RESULT_NO_FIRMWARE, onActivityResult asks for
     * storage permission so a firmware file can be chosen. The intent goes through this class's
     * startActivityForResult override, so the context extras are added too.
     */
    public void launchBleDfuActivity(Product product, boolean skipInformation) {
        dfuDeviceAddress = product.manufacturerData.getBleAddress();

        Intent intent = new Intent(this, BleDfuActivity.class);

        if (dfuDeviceAddress != null) {
            intent.putExtra("dfu", dfuDeviceAddress);
        }

        startActivityForResult(intent, 4641);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Starts a file chooser for mimeType whose result returns under SELECT_FILE_REQ. When some app
     * handles the PICK_DATA action built below, the chooser targets that action and offers the
     * generic GET_CONTENT intent as an extra choice; otherwise it offers only GET_CONTENT.
     */
    public void openFile(String mimeType) {

        Intent openFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openFileIntent.setType(mimeType);
        openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // Détection explorateur de fichiers Samsung
        Intent samsungMyFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungMyFiles.putExtra("CONTENT_TYPE", mimeType);
        samsungMyFiles.addCategory(Intent.CATEGORY_DEFAULT);

        Intent actionIntent;
        // resolveActivity returns null when no installed app handles the action, and in that case
        // only the generic intent is used.
        if (getPackageManager().resolveActivity(samsungMyFiles, 0) != null) {
            actionIntent = Intent.createChooser(samsungMyFiles, "Open file");
            actionIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{openFileIntent});

        } else {
            actionIntent = Intent.createChooser(openFileIntent, "Open file");
        }

        try {
            // A chooser with no matching app throws ActivityNotFoundException; catching it turns
            // that into a short toast.
            startActivityForResult(actionIntent, SELECT_FILE_REQ);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Handles the two permission request codes used in this file: 123 for the location request
     * made by ensureBleIsAvailable, and 124 for the storage request made when DFU has no firmware.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // An empty result array, which is what a cancelled request returns, counts as a
            // denial. The flag stops ensureBleIsAvailable from asking again without showing a
            // rationale.
            App.getInstance().noLocationPermission = (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
            skipOnResume = true;
            // Runs the availability chain again. If the permission was granted, it moves on to the
            // location-services and Bluetooth checks.
            ensureBleIsAvailable();
        } else if (requestCode == 124) {
            // The current permission state is checked again rather than read from grantResults.
            // When it is granted, any file type can be picked.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openFile("*/*");
            } else {
                Toast.makeText(mThisActivity, "Vous n'avez pas autoris\u00e9 les permissions", Toast.LENGTH_LONG).show();
                // Calls this activity's onResume chain directly after the toast, including any
                // subclass override.
                onResume();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4141 is the code used by askBTActivation. The flag is set whatever the result, so
        // ensureBleIsAvailable does not ask for Bluetooth again.
        if (requestCode == 4141) {
            App.getInstance().mJustAskedBTActivation = true;
        }

        // BleDfuActivity had no firmware for the device: the user picks the file (request 124).
        if (requestCode == 4641 && resultCode == BleDfuActivity.RESULT_NO_FIRMWARE) {
            ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
        }

        // Every branch below runs only on RESULT_OK, except the return from the location
        // settings screen, which does not report RESULT_OK.
        if (resultCode != RESULT_OK && requestCode != GPS_REQ) return;

        // A picked file. On RESULT_OK, data is expected to carry the file's URI.
        if (requestCode == SELECT_FILE_REQ) {
            final Uri uri = data.getData();
            final String path = uri.getPath();

            if (uri.getScheme().equals("file")) {
                Intent intent = new Intent(mThisActivity, BleDfuActivity.class);
                Bundle b = new Bundle();
                b.putString("path", path);
                b.putParcelable("uri", uri);
                intent.putExtra("custom", b);
                if (dfuDeviceAddress != null) {
                    intent.putExtra("dfu", dfuDeviceAddress);
                    startActivityForResult(intent, 4641);
                    skipOnResume = true;
                }
            } else if (uri.getScheme().equals("content")) {

                Bundle parameter = new Bundle();
                parameter.putParcelable("uri", uri);

                skipOnResume = true;
                // restartLoader with id 1 discards any earlier loader that has the same id, so a
                // second pick queries the newly picked URI instead of returning stale data.
                getLoaderManager().restartLoader(1, parameter, new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        Uri uri = args.getParcelable("uri");
                        return new CursorLoader(mThisActivity, uri, null, null, null, null);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

                        // On a new cursor, moveToNext moves to the first row. An empty or null
                        // cursor does nothing, and the screen stays as it is.
                        if (data != null && data.moveToNext()) {
                            int columnIndex = data.getColumnIndex("path");
                            String filePath = "";
                            if (columnIndex != -1) {
                                filePath = data.getString(columnIndex);
                            }
                            // Example: the provider has no "path" column, so getColumnIndex gives
                            // -1, filePath stays "", and uri.getPath() is used instead.
                            final String finalPath = (filePath.isEmpty() ? path : filePath);
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  if (!finalPath.isEmpty()) {
                                                      Intent intent = new Intent(mThisActivity, BleDfuActivity.class);
                                                      Bundle b = new Bundle();
                                                      b.putString("path", finalPath);
                                                      b.putParcelable("uri", uri);
                                                      intent.putExtra("custom", b);
                                                      if (dfuDeviceAddress != null) {
                                                          intent.putExtra("dfu", dfuDeviceAddress);
                                                          startActivityForResult(intent, 4641);
                                                      }
                                                  } else {
                                                      // With no path available at all, the activity is
                                                      // closed.
                                                      mThisActivity.finish();
                                                  }

                                              }
                                          }
                            );
                        }

                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {

                    }
                });

            }
        } else if (requestCode == GPS_REQ) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (App.getInstance().locationManager != null && App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                }
            }
        }
    }

    /**
     * Builds a product from raw scan data: a DataManager product for the manufacturer type, with
     * the name, BLE address and Bluetooth device set. It then starts DFU for it as above.
     */
    protected void launchBleDfuActivity(String name, String address, int type, BluetoothDevice bluetoothPeripheral) {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        product.generalData.setName(name);
        product.manufacturerData.setBleAddress(address);
        product.communicationData.setBluetoothDevice(bluetoothPeripheral);

        launchBleDfuActivity(product);
    }

    protected void updateRssiImage(Product product, ImageView imageView) {
        int level = 0;
        if (product.communicationData.isOnline()) {
            // Cellular products convert their raw signal quality with CSQRawToLevel; all others
            // use the RSSI level from generalData. An offline product shows level 0.
            level = product.isCellular() ? CommunicationData.CSQRawToLevel(product.communicationData.getCellularSignalQuality()) : product.generalData.getRssi();
        }

        // The drawable is found by name: level 3 gives "rssi3". getIdentifier returns 0 when no
        // drawable has that name.
        String imageName = "rssi" + String.valueOf(level);
        imageView.setImageResource(getResources().getIdentifier(imageName, "drawable", getPackageName()));
        // mutate gives this view its own drawable state, so later changes to it do not reach other
        // views that use the same resource.
        imageView.getDrawable().mutate();
        // The icon is visible for cellular products, for Bluetooth products connected directly
        // without a parent device, and for manufacturer types 0xf2 and 0xfa; it is hidden for all
        // others.
        if (product.isCellular() || (product.isBluetooth() && product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() == null) || product.manufacturerData.getType() == 0xf2 || product.manufacturerData.getType() == 0xfa) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * The battery drawable goes into the view's background, and the foreground image is cleared
     * while discharging or set to programme_out1 while charging. Power state 0 means discharging,
     * 1 means charging with an animation, and any other value shows a full, static battery. An
     * offline product always shows battery0.
     */
    protected void updateBatteryImage(Product product, ImageView imageView) {
        boolean animate = false;
        Drawable drawable;

        if (product.communicationData.isOnline()) {
            if (product.generalData.getPowerState() == 0) { // Discharging
                if (product.isBatteryAlert()) {
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.batteryalert_animation);
                    animate = true;
                } else {
                    // Battery levels 0 to 5 map to battery0 to battery5; any level outside that
                    // range falls back to battery0.
                    switch (product.getBatteryLevel()) {
                        case 0:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery0);
                            break;
                        case 1:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery1);
                            break;
                        case 2:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery2);
                            break;
                        case 3:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery3);
                            break;
                        case 4:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery4);
                            break;
                        case 5:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery5);
                            break;
                        default:
                            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery0);
                            break;
                    }
                }
                imageView.setImageDrawable(null);

            } else { // Charging
                if (product.generalData.getPowerState() == 1) {
                    animate = true;
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery_charging_animation);
                } else {
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery5);
                }

                imageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.programme_out1));
            }
        } else {
            drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery0);
        }
        imageView.setBackgroundDrawable(drawable);
        if (animate) {
            // animate is set only together with the two animation resources, so this cast requires
            // those to be frame animations.
            AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
            frameAnimation.start();
        }

        // Visibility depends only on isBattery, so an offline battery product still shows
        // battery0.
        if (product.isBattery()) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one animated alert, in this order of priority: the time alarm, then the
     * irrigation sensor alert, then the agricultural sensor alert. Offline products, or online
     * products with none of these alerts, leave the view invisible.
     */
    protected void updateValveSensorTimeAlert(Product product, ImageView imageView) {
        if (product.communicationData.isOnline()) {
            imageView.setVisibility(View.INVISIBLE);
            if (imageView.getVisibility() == View.INVISIBLE && product.generalData.getAlarmeHeure()) {

                imageView.setBackgroundResource(R.drawable.timealert_animation);
                imageView.setVisibility(View.VISIBLE);
                // After setBackgroundResource, getBackground returns the animation that was just
                // set, which must be started explicitly.
                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                frameAnimation.start();
            } else if (product.irrigationStatusData != null && product.irrigationStatusData.getSensorAlert()) {

                imageView.setBackgroundResource(R.drawable.sensoralert_animation2);
                imageView.setVisibility(View.VISIBLE);
                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                frameAnimation.start();
            } else if (product.agriculturalStatusData != null && product.agriculturalStatusData.getSensorAlert()) {
                imageView.setBackgroundResource(R.drawable.sensoralert_animation2);
                imageView.setVisibility(View.VISIBLE);
                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                frameAnimation.start();
            }
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hidden by default. It is shown with the LoRa status image only for an online hybrid product
     * reached through its parent, or for a LoRaWAN product that is accessed asynchronously.
     */
    protected void updateLoRaStatus(Product product, ImageView imageView) {

        imageView.setVisibility(View.GONE);
        if (product.isHybridProduct() && product.communicationData.isOnline() && (product.communicationData.isByParent() || (product.isLoRaWANProduct() && product.isAsynchronouslyAccessed()))) {
            imageView.setImageDrawable(product.getLoraStatus().getImage());
            imageView.setVisibility(View.VISIBLE);
        }
    }

    protected void checkProductUpdate(Product product) {

        if (product.isBluetooth()) {
            isBleUpdateAvailable(product);
        }

    }

    /**
     * Launches DFU when a type 1 Bluetooth event names a known product that is in the nearby list
     * and in DFU mode. It is skipped while paused and while App reports a DFU in progress, so a
     * running update is not started a second time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {

        if (isResumed && !App.getInstance().ongoingDFU) {

            if (bluetoothEvent.type == 1) {
                Product product = DataManager.getInstance().getDevice(bluetoothEvent.product);
                if (product != null && DataManager.getInstance().getNearbyBluetoothDevicesList().contains(product) && product.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU) {
                    launchBleDfuActivity(product);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {

        // Only a resumed activity shows the blacklist popup, so a single screen reacts to a type 8
        // event.
        if (isResumed) {
            if (productEvent.type == 8) {
                showBlackListedPopup(productEvent.product);
            }
        }
    }

    /**
     * Adds the current context to every intent launched for a result. The garden and pool ids
     * overwrite any the caller set. A device identifier is added only if the caller left it unset:
     * if the caller already set the serial number, the address may still be added.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (connectedGarden != null) {
            intent.putExtra("connectedGarden", connectedGarden.getRemoteIdentifier());
        }
        if (connectedPool != null) {
            intent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
        }
        if (device != null) {
            // Adding the device to DataManager's device list before launching lets the next screen
            // find it through its lookup by serial number or address.
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        if (deviceToReplace != null) {
            DataManager.getInstance().addProductToDevicesList(deviceToReplace);
            if (intent.getStringExtra("deviceToReplaceSerialNumber") == null && !deviceToReplace.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceToReplaceSerialNumber", deviceToReplace.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceToReplaceBleAddress") == null && !deviceToReplace.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceToReplaceBleAddress", deviceToReplace.manufacturerData.getBleAddress());
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Same context forwarding as startActivityForResult, for intents started without a result,
     * including the login screen opened on logout.
     */
    @Override
    public void startActivity(Intent intent) {
        if (connectedGarden != null) {
            intent.putExtra("connectedGarden", connectedGarden.getRemoteIdentifier());
        }
        if (connectedPool != null) {
            intent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
        }
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        if (deviceToReplace != null) {
            DataManager.getInstance().addProductToDevicesList(deviceToReplace);
            if (intent.getStringExtra("deviceToReplaceSerialNumber") == null && !deviceToReplace.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceToReplaceSerialNumber", deviceToReplace.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceToReplaceBleAddress") == null && !deviceToReplace.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceToReplaceBleAddress", deviceToReplace.manufacturerData.getBleAddress());
            }
        }
        super.startActivity(intent);
    }

    /**
     * Checks in order, and asks at most once per App-level flag: location permission, then (on
     * Android M or later) that the GPS provider is on, then that Bluetooth LE is started. Each
     * step that needs the user continues through onRequestPermissionsResult or onActivityResult.
     */
    public void ensureBleIsAvailable() {
        if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                builder.setMessage(R.string.locationPermissionInfo);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // After a denial has been recorded by onRequestPermissionsResult, no new request
                // is made here.
                if (!App.getInstance().noLocationPermission) {
                    ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                }
            }
        } else {
            // Permission granted: check location services, then Bluetooth
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // A null location manager skips the GPS check, and the chain goes straight to the
                // Bluetooth check below.
                if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The flag is set before the dialog is shown and is not cleared in this class,
                    // so the prompt appears at most once while it stays set.
                    if (!App.getInstance().mJustAskedGPSActivation) {
                        App.getInstance().mJustAskedGPSActivation = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                        builder.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The settings screen returns under GPS_REQ, and onActivityResult
                                // then moves on to Bluetooth.
                                mThisActivity.startActivityForResult(myIntent, GPS_REQ);
                            }
                        });
                        AlertDialog alertDialog = builder.show();
                        // setCancelable is called on the dialog after show, which still blocks
                        // back and outside taps from this point on.
                        alertDialog.setCancelable(false);
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                    }
                } else if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                    askBTActivation();
                }
            } else if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                askBTActivation();
            }
        }

    }

    /**
     * Sets the flag before launching AskBleActivity under code 4141. onActivityResult sets it
     * again whatever the result.
     */
    public void askBTActivation() {
        App.getInstance().mJustAskedBTActivation = true;
        Intent intent = new Intent(this, AskBleActivity.class);
        startActivityForResult(intent, 4141);
    }

    /**
     * Non-cancelable notice that the product is blacklisted. OK writes a GeneralData with web
     * server 0, an empty URL and site and the GID shown to the product through
     * writeInternetParams.
     */
    protected void showBlackListedPopup(final Product product) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setCancelable(false);
        builder.setTitle(product.generalData.getName());
        builder.setMessage(R.string.deviceBlacklistedText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GeneralData generalData = new GeneralData();
                generalData.setWebSrv(0);
                generalData.setWebURL("");
                generalData.setWebSite("");
                generalData.setWebGID("00000000000000000000000000000000");

                product.writeInternetParams(generalData, true);
            }
        });

        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Drops devices that have no IJC id, fetches the user with modules, handles data-usage consent
     * if that feature is on, then fetches gardens or pools depending on the app mode, posts the
     * matching type 1 event and runs successRunnable. A failure of the user or list fetch runs
     * errorRunnable. Both runnables may be null.
     */
    @SuppressWarnings("unchecked")
    protected void retrievePlatformData(final Runnable successRunnable, final Runnable errorRunnable) {

        @SuppressWarnings("unchecked")
        ArrayList<Product> devicesListClone = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

        for (Product product : devicesListClone) {
            if (product.manufacturerData.getIdIJC().isEmpty()) {
                DataManager.getInstance().getDevicesList().remove(product);
            }
            // Posted once per device in the clone, including devices that are kept; with no
            // devices at all, no event is posted here.
            EventBus.getDefault().post(new ProductEvent(null, 15));
        }

        // Shared final step, used on every path that does not end in the consent popup.
        final Runnable afterDevicesUpdatedRunnable = new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ProductEvent(null, 15));

                if (App.getInstance().isConnectedGardenBased()) {
                    Networking.getConnectedGardens(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ConnectedGardenEvent(null, 1));
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                    });
                } else {
                    Networking.getConnectedPools(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ConnectedPoolEvent(null, 1));
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                    });
                }
            }
        };

        Networking.getUserWithHisModules(new Runnable() {
                                             @Override
                                             public void run() {
                                                 if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)) {
                                                     // Success and failure of the condition update are
                                                     // handled the same way: the decision uses the user
                                                     // JSON already stored in App, so a failed refresh
                                                     // still goes on to the next step.
                                                     Networking.updateDataUsageCondition(new Runnable() {
                                                                                             @Override
                                                                                             public void run() {
                                                                                                 User user = new User(App.getInstance().getUserJSON());
                                                                                                 if (user.needsToConsentDataUsage()) {
                                                                                                     // The popup takes over from here. After the user's
                                                                                                     // answer is sent, it calls retrievePlatformData
                                                                                                     // again, which restarts the whole sequence.
                                                                                                     showDataUsageConsentPopup(successRunnable, errorRunnable);
                                                                                                 } else {
                                                                                                     afterDevicesUpdatedRunnable.run();
                                                                                                 }
                                                                                             }
                                                                                         }, new Runnable() {
                                                                                             @Override
                                                                                             public void run() {
                                                                                                 User user = new User(App.getInstance().getUserJSON());
                                                                                                 if (user.needsToConsentDataUsage()) {
                                                                                                     showDataUsageConsentPopup(successRunnable, errorRunnable);
                                                                                                 } else {
                                                                                                     afterDevicesUpdatedRunnable.run();
                                                                                                 }
                                                                                             }
                                                                                         }
                                                     );
                                                 } else {
                                                     afterDevicesUpdatedRunnable.run();
                                                 }
                                             }
                                         }, new Runnable() {
                                             @Override
                                             public void run() {
                                                 if (errorRunnable != null) {
                                                     errorRunnable.run();
                                                 }
                                             }
                                         }
        );
    }

    /**
     * Shows the data-usage conditions in a WebView. Validate sends the consent to the server;
     * Disconnect logs out. The dialog cannot be cancelled, so the user must pick one of the two.
     */
    private void showDataUsageConsentPopup(final Runnable successRunnable, final Runnable errorRunnable) {
        final AlertDialog dlg;
        final WebView webView = new WebView(mThisActivity);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.termsOfUse);
        builder.setView(webView);
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Builds {"user":{"id",
                // "personalDataUsage":{"consentDate","userAgent","conditionVersion"}}}. Any
                // exception is swallowed, so params may be sent incomplete.
                JSONObject params = new JSONObject();
                try {
                    JSONObject personalDataUsage = new JSONObject();
                    JSONObject user = new JSONObject();

                    personalDataUsage.put("consentDate", WFBLUtils.getTimeRepresentation());

                    String userAgent = System.getProperty("http.agent");
                    if (App.getInstance() != null) {
                        try {
                            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
                            String version = pInfo.versionName;
                            // Result form: the app's user_agent string, then "/", the versionName,
                            // a space and the system http.agent value. If the package lookup
                            // fails, only the system value is used.
                            userAgent = App.getInstance().getString(R.string.user_agent) + "/" + version + " " + userAgent;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                    personalDataUsage.put("userAgent", userAgent);
                    personalDataUsage.put("conditionVersion", DataManager.getInstance().getDataUsageCondition().optString("version", ""));

                    user.put("personalDataUsage", personalDataUsage);
                    user.put("id", App.getInstance().getUserJSON().getString("id"));

                    params.put("user", user);
                } catch (Exception exp) {
                }

                showBusy(true);
                // Success and failure are handled alike. If consent is still needed according to
                // the stored user, the popup is shown again; otherwise the whole platform
                // retrieval restarts.
                Networking.updateUser(params, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent) && new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                            showDataUsageConsentPopup(successRunnable, errorRunnable);
                        } else {
                            retrievePlatformData(successRunnable, errorRunnable);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent) && new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                            showDataUsageConsentPopup(successRunnable, errorRunnable);
                        } else {
                            retrievePlatformData(successRunnable, errorRunnable);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.disconnect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // After logout, the login screen opens with a cleared task and this activity
                // finishes only when no MainActivity instance exists; otherwise this listener does
                // nothing more.
                Networking.logout();

                if (MainActivity.mainActivityInstance == null) {
                    Intent intent = new Intent(mThisActivity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    finish();
                }

            }
        });

        // The dialog is shown before the HTML is loaded, and the buttons can be coloured only
        // after show.
        dlg = builder.show();
        // Wraps the condition text in a div with 10px padding; a condition with no "text" gives an
        // empty div.
        String html = String.format("<div style=\"padding:10px;\">%s</div>",
                DataManager.getInstance().getDataUsageCondition().optString("text", ""));

        webView.loadData(html, "text/html; charset=UTF-8", null);

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));

    }

    /**
     * Shows progress or hides it through the App's info manager; the true and false calls are
     * expected to come in pairs.
     */
    protected void showBusy(boolean busy) {
        if (busy) {
            App.getInstance().getInfoManager().showProgress(mThisActivity);
        } else {
            App.getInstance().getInfoManager().hide();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent connectedPoolEvent) {
        // On a type 1 pool event, which retrievePlatformData posts after loading pools, picks a
        // default only if none is selected: the garden's first pool when a garden is set,
        // otherwise the first pool in the global list. It does not check isResumed.
        if (connectedPoolEvent.type == 1 && connectedPool == null) {
            if (connectedGarden != null) {
                if (!connectedGarden.getConnectedPools().isEmpty()) {
                    connectedPool = connectedGarden.getConnectedPools().get(0);
                }
            } else if (!DataManager.getInstance().getConnectedPoolsList().isEmpty()) {
                connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent connectedGardenEvent) {
        // Type 1 picks the first known garden when none is selected, and type 2 picks the selected
        // garden's first pool when no pool is set; other types are ignored.
        switch (connectedGardenEvent.type) {
            case 1:
                if (connectedGarden == null && !DataManager.getInstance().getConnectedGardensList().isEmpty()) {
                    connectedGarden = DataManager.getInstance().getConnectedGardensList().get(0);
                }
                break;
            case 2:
                if (connectedPool == null && connectedGarden != null) {
                    if (!connectedGarden.getConnectedPools().isEmpty()) {
                        connectedPool = connectedGarden.getConnectedPools().get(0);
                    }
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent userEvent) {
        // Only the resumed activity shows the session-expired or deprecated-version popup, so it
        // appears once rather than on every screen in the stack.
        if (isResumed) {
            if (userEvent.type.equals("session_expired")) {
                App.getInstance().showSessionExpiredPopup(mThisActivity);
            } else if (userEvent.type.equals("deprecated_application_version")) {
                App.getInstance().showDeprecatedPopup(mThisActivity);
            }
        }
    }
}
