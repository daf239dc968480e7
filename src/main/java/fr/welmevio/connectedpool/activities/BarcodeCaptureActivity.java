package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.camera.CameraSource;
import fr.welmevio.connectedpool.data_model.camera.CameraSourcePreview;
import fr.welmevio.connectedpool.data_model.camera.GraphicOverlay;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Scans the QR code of a module with the rear facing camera (or takes its serial number by manual
 * entry) and pairs the module with the current device. During detection overlay graphics are
 * drawn to indicate the position of the barcode.
 */
public class BarcodeCaptureActivity extends WFBLActivity {

    private static final String TAG = "Barcode-reader";

    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash  = "UseFlash" ;

    public static final int HELP_QR_ACTIVITY = 4835;

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private String deviceSerialNumber;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private boolean autoFocus;
    private boolean useFlash;

    private TextView textViewInfo;
    private MenuItem torchButton;
    private MenuItem manualEntryButton;

    /**
     * "GEN_" followed by the module identifier. It is written by scanning and by manual entry, and
     * the value present when an inventory answer arrives is the one matched.
     */
    private String nameIpx;

    // internal
    private boolean hasBeenFound = false;
    /**
     * Set when the requested module appears in the inventory. It stops further inventory requests.
     */
    private boolean founded = false ;
    /**
     * Start of the discovery window, set when a type 6 event arrives.
     */
    private long startTime ;

    // ==============================================================================================================
    // Activity methods
    // ==============================================================================================================

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_capture);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onBackPressed();
            }
        });

        // get back DeviceSerialNumber
        if (savedInstanceState != null)
        {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        }
        else if (getIntent() != null)
        {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        }

        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
        {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // Without a known device the activity ends before any view is looked up. mPreview then
        // stays null, which is why onPause and onDestroy check it.
        if (device == null)
        {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.QRCode);

        textViewInfo = (TextView) findViewById(R.id.textViewInfo);
        textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        // Intent extras: autofocus defaults to on and the torch to off.
        autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
        useFlash  = getIntent().getBooleanExtra(UseFlash, false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            createCameraSource(autoFocus, useFlash);
        }
        else
        {
            requestCameraPermission();
        }

        initRunnableStatusDetect();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a dialog explaining why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission()
    {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.CAMERA}, 123);
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(mThisActivity)
                    .setMessage(R.string.cameraPermissionInfo)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.CAMERA}, 123);

                        }
                    }).create();
            alertDialog.show();

        }
    }

    /**
     * Callback for the result from requesting permissions. Creates the camera source
     * once the camera permission has been granted.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // 123 is the code passed by both requestPermissions calls, and other results are ignored.
        // The permission is checked again instead of reading grantResults. If it is denied, no
        // camera source exists and only manual entry can pair.
        if (requestCode != 123)
        {
            return;
        }
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            createCameraSource(autoFocus,useFlash);
        }
    }

    /**
     * Creates the camera.
     * <p>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash)
    {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);

        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational())
        {
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            registerReceiver(null, lowstorageFilter);
        }

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                    .setFacing(0)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f);

        if (Build.VERSION.SDK_INT >= 14)
        {
            builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        mCameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Does nothing until createCameraSource has run, for instance while the permission request
        // is pending.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        if (mPreview != null) {
            mPreview.release();
        }

        super.onDestroy();
    }

    // ==============================================================================================================
    // Menu
    // ==============================================================================================================
    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     *
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu;
        // this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_barcode_scanner, menu);

        torchButton = menu.findItem(R.id.torch);
        Drawable torchButtonDrawable = torchButton.getIcon();
        // mutate() keeps the tint from affecting other users of the same icon drawable.
        torchButtonDrawable.mutate();
        torchButtonDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        manualEntryButton = menu.findItem(R.id.manualEntry);
        Drawable manualEntryButtonDrawable = manualEntryButton.getIcon();
        manualEntryButtonDrawable.mutate();
        manualEntryButtonDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     *
     * @see #onCreateOptionsMenu
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean didSomething = true;

        switch (item.getItemId())
        {
            case R.id.manualEntry:
                this.manualEntry();
                break;

            case R.id.torch:
                this.setUseFlash();
                break;

            default:
                didSomething = super.onOptionsItemSelected(item);
                break;
        }

        return didSomething;
    }

    void setUseFlash()
    {
        useFlash = !useFlash;
        // OFF is passed explicitly when turning the torch off, whereas creation passes null when
        // the flash is not wanted.
        mCameraSource.setFlashMode(useFlash? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    void manualEntry()
    {
        LinearLayout container = new LinearLayout(mThisActivity);
        LayoutInflater inflater = this.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.simple_edittext_layout, container, false);
        final EditText serialNumberEditText = layout.findViewById(R.id.editText);

        serialNumberEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        serialNumberEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.manualEntry);
        builder.setMessage(R.string.enterTheSerialNumberOfYourDevice);

        // This text is set before the TextWatcher is attached, so it does not pass through the
        // enable check.
        serialNumberEditText.setText("");
        serialNumberEditText.setSelection(serialNumberEditText.length());

        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(serialNumberEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String serialNumber = serialNumberEditText.getText().toString();
                // This gives the same "GEN_" form as a scanned code. OK can only be pressed once
                // the text matches the serial pattern checked below.
                nameIpx = "GEN_" + serialNumber;
                handleDeviceScanned();
            }
        });
        final AlertDialog dialog;
        dialog = builder.show();

        // getWindow() can be null, so the keyboard is only forced visible when a window exists.
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        serialNumberEditText.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s)
            {
                // the OK button is only enabled for a serial number like 1234-123456-123
                Button bPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                String expression = "^[0-9]{4}-[0-9]{6}-[0-9]{3}$";
                Pattern pattern = Pattern.compile(expression);
                String input = serialNumberEditText.getText().toString();
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches())
                {
                    bPositive.setEnabled(true);
                    bPositive.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                }
                else
                {
                    bPositive.setEnabled(false);
                    bPositive.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_grey));
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));

        // getButton returns the dialog's buttons only after show(), so these calls must follow
        // builder.show(). OK starts disabled because the empty field does not match the pattern,
        // and the watcher only runs on later edits.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.item_grey));
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The preview is still attempted below even when the services dialog is shown.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start the source is dropped, so later calls skip the preview
                // until a new source is created.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void handleDeviceScanned()
    {
        // Stopping the preview and showing progress are posted to the main looper because this
        // method is also reached from tracker callbacks. postIpxInventory below runs at once in
        // the caller's thread and does not wait for the posted work.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mPreview != null)
                    mPreview.stop();

                App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.pairingInProgress));
            }
        });
        // Posts the name that scanning or manual entry wrote last. The 1 is the same type that the
        // inventory check requires (I_n == 1).
        device.postIpxInventory(nameIpx, 1);
    }


    private void setInputDefault(Product new_module)
    {
        // Input 0 is redox with identity conversion. Input 1 is pH, stored as hundredths: a raw
        // 725 reads as 7.25, and 7.25 is written back as 725. mInputs must hold at least two
        // entries.
        new_module.inputsData.mInputs[0].setType(Input.SensorType.redoxSensor);
        new_module.inputsData.mInputs[0].setInterval(30);
        new_module.inputsData.mInputs[0].setUnitType(Input.SensorUnit.redox);
        new_module.inputsData.mInputs[0].setFunction("x");
        new_module.inputsData.mInputs[0].setReverseFunction("x");

        new_module.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
        new_module.inputsData.mInputs[1].setInterval(30);
        new_module.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
        new_module.inputsData.mInputs[1].setFunction("x/100.0");
        new_module.inputsData.mInputs[1].setReverseFunction("x*100.0");
    }

    // **********************************************************************************************
    // Event callback methods
    // **********************************************************************************************


    /**
     * Handles the events of the current device while the activity is resumed.
     *
     * @param processEventArgs the information
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent processEventArgs)
    {
        // Only events about this activity's device are handled, and only while it is resumed.
        if (isResumed && processEventArgs.product != null && processEventArgs.product.equals(device))
        {
            switch (processEventArgs.type)
            {
            // Pairing failed, so the camera is restarted and hasBeenFound is cleared so that a new
            // scan can try again.
            case 1:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.pairingFailed));
                hasBeenFound = false ;
                startCameraSource();
                textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                break;

            case 4:
                // Inventory answers are accepted for 300000 ms (five minutes) after startTime.
                // startTime is only set when a type 6 event arrives. If a type 4 event comes
                // first, startTime is still 0, the window has already passed, and the failure
                // branch runs.
                long MAX_DISCOVER_IPX_TIME_MS = 300000;
                if (System.currentTimeMillis() < (startTime + MAX_DISCOVER_IPX_TIME_MS))
                {
                    for (Bundle b : device.ipxData.getIpxInventory())
                    {
                        final String name = b.getString("name");
                        final String macAddress = b.getString("macAddress");
                        final int I_n = b.getInt("type");

                        // Only an inventory entry whose name equals the last nameIpx sent, and
                        // whose type is 1, becomes a new module.
                        if ((name.equals(nameIpx)) && !macAddress.equals("000000000000"))
                        {
                            if (I_n == 1)
                            {
                                final Product newModule = new IPX();
                                newModule.ipxData.setmIpxType(1);
                                newModule.ipxData.setParentIpxIdentifier(device.manufacturerData.getIdIJC());
                                // The serial number is the uppercase hex module type with no
                                // padding, then I_n as four hex digits ("0001" here, since only
                                // I_n == 1 reaches this line), then "02", "02", the macAddress as
                                // received, and "0001". Its length is therefore the length of the
                                // type's hex form plus 12 plus the length of macAddress.
                                final String sn = Integer.toHexString(newModule.manufacturerData.getType()).toUpperCase()
                                        + String.format("%04X", I_n)
                                        + String.format("%02X", 0x02)
                                        + String.format("%02X", 0x02)
                                        + macAddress
                                        + String.format("%04X", 0x0001);
                                newModule.manufacturerData.setSN(sn);
                                // The serial number is registered on the parent device before the
                                // network calls. The failure path of addModuleToUser removes it
                                // again and saves the device.
                                device.ipxData.addIpxModule(sn);
                                // The device name ends with six characters cut from sn, ending
                                // four characters before its end. Those four are the "0001"
                                // suffix, so with a 12-character macAddress the cut is the MAC's
                                // last six characters. For example "AABBCCDDEEFF" gives
                                // "<label>-DDEEFF".
                                newModule.generalData.setName(WFBLUtils.DonneLibelleManufacturerType(newModule.manufacturerData.getType()) + "-" + newModule.manufacturerData.getSN().substring(newModule.manufacturerData.getSN().length() - 10, newModule.manufacturerData.getSN().length() - 4));
                                setInputDefault(newModule);
                                newModule.manufacturerData.setBleAddress(macAddress);

                                // Once set, founded is never cleared in this activity, so later
                                // type 4 events no longer ask for the inventory again.
                                founded = true ;

                                DataManager.getInstance().saveProduct(newModule);

                                DataManager.getInstance().addProductToDevicesList(newModule);
                                DataManager.getInstance().saveProduct(device);

                                // The module is added to the user first and to the pool only after
                                // that succeeds. Either outcome of the pool call ends the
                                // activity.
                                Networking.addModuleToUser(newModule,
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Networking.addModuleToPool(newModule, connectedPool,
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                finish();
                                                            }
                                                        },
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showBusy(false);
                                                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                                finish();
                                                            }
                                                        }
                                                );
                                            }
                                        },
                                        new Runnable()
                                        {
                                            @Override
                                            public void run() {
                                                showBusy(false);
                                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                // Clearing hasBeenFound and restarting the camera
                                                // lets the next valid scan start pairing again.
                                                hasBeenFound = false ;
                                                startCameraSource();

                                                device.ipxData.removeIpxModule(sn);
                                                DataManager.getInstance().saveProduct(device);

                                                textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                                            }
                                        }
                                );
                            }
                        }
                    }

                    // module not in the inventory yet: ask again
                    if (founded == false)
                    {
                        // While no matching entry has been seen, ask for the inventory again
                        // 5 s later. Each answer arrives as another type 4 event, so this
                        // repeats until a match or until the five minutes run out.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                device.getIpxInventory();
                            }
                        }, 5000);
                    }

                }
                else
                {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.pairingFailed));
                    hasBeenFound = false;
                    startCameraSource();
                    textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                }
                break;

            // After a 5 s wait, this starts the five minute discovery window and asks for the
            // first inventory.
            case 6: {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTime = System.currentTimeMillis();
                        device.getIpxInventory();
                    }
                }, 5000);
            }
            break;
            }
        }
    }

    // ==============================================================================================================
    // Inner Classes
    // ==============================================================================================================
    /**
     * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
     * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
     */
    public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
        private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

        public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
            mGraphicOverlay = barcodeGraphicOverlay;
        }

        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            // Each barcode gets its own graphic and tracker, both drawn on the shared overlay.
            BarcodeGraphic graphic = new BarcodeGraphic(mThisActivity, mGraphicOverlay);
            return new BarcodeGraphicTracker(mGraphicOverlay, graphic);
        }
    }

    /**
     * Barcode tracker to track barcode.  After a barcode has been recognized, this will provide
     * callbacks for barcode updates, missing, done, and reappearing events.  This class is only used
     * by the {@link BarcodeTrackerFactory} class.
     */
    public class BarcodeGraphicTracker extends Tracker<Barcode> {
        private GraphicOverlay<BarcodeGraphic> mOverlay;
        private BarcodeGraphic mGraphic;
        private int idSet;

        BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
            mOverlay = overlay;
            mGraphic = graphic;
            // -1 means this tracker has not chosen a barcode id yet.
            idSet = (-1);
        }

        /**
         * Start tracking the detected barcode instance within the barcode overlay.
         *
         * @param id      the id of the newly detected item
         * @param barcode The Barcode of the newly detected item
         */
        @Override
        public void onNewItem(int id, Barcode barcode) {
            boolean isValid = ((barcode != null) && (!barcode.rawValue.isEmpty()));

            if (isValid) {
                // the module identifier is the second field of the code, fields are separated by two spaces
                String segments[] = barcode.rawValue.split("  ");

                nameIpx = "GEN_"+ segments[1];
            }

            if (isValid) {
                // only the first accepted code is followed
                if ((idSet == (-1)) || (id == idSet)) {
                    mGraphic.setId(id);
                    idSet = id;
                }
            } else {
                mGraphic.setId(id);
            }
        }

        /**
         * Update the position/characteristics of the detected barcode within the graphic overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode barcode) {
            boolean availableBarCode = ((barcode != null) ? !barcode.rawValue.isEmpty() : false); // not null + not empty

            if (availableBarCode) {
                // the module identifier is the second field of the code, fields are separated by two spaces
                String segments[] = barcode.rawValue.split("  ");
                System.out.println(segments);

                // nameIpx is rewritten on every update with a non-empty value, so the last code
                // seen before pairing is the one posted.
                nameIpx = "GEN_"+ segments[1];
            }

            // a code has already been accepted and this graphic does not follow it
            if (availableBarCode && (idSet != (-1)) && (mGraphic.getId() != idSet)) {

                return;
            }

            mOverlay.add(mGraphic);
            mGraphic.updateItem(barcode);

            if (barcode != null) {
                // Only the first valid read starts pairing. hasBeenFound is cleared again only on
                // the failure paths, so repeated updates of the same code do nothing.
                if (!hasBeenFound  && availableBarCode) {

                    hasBeenFound = true;
                    handleDeviceScanned();
                }
            }
        }

        /**
         * Hide the graphic when the corresponding barcode is not visible within the graphic overlay.
         */
        @Override
        public void onMissing(Detector.Detections<Barcode> detectionResults) {
            // Clearing the barcode makes draw show the placement hint instead of a box. The
            // graphic stays in the overlay until onDone.
            mGraphic.updateItem(null);
        }

        /**
         * Called when the barcode is assumed to be gone for good; removes the graphic from the overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mGraphic);
        }
    }

    /**
     * Graphic instance for rendering barcode position within an associated graphic
     * overlay view.
     */
    public class BarcodeGraphic extends GraphicOverlay.Graphic
    {
        private int mId;
        private Paint mRectPaint;
        private Paint mTextPaint;
        private volatile Barcode mBarcode;
        private Context mContext;

        BarcodeGraphic(Context context, GraphicOverlay overlay) {
            super(overlay);
            mContext = context;
        }

        public int getId() { return mId; }
        public void setId(int id) {
            this.mId = id;
        }
        public Barcode getBarcode() { return mBarcode; }

        void updateItem(Barcode barcode) {
            mBarcode = barcode;
            postInvalidate();
        }

        /**
         * Draws the barcode bounding box on the supplied canvas and updates the info text.
         */
        @Override
        public void draw(Canvas canvas)
        {
            Barcode barcode = getBarcode();

            // This is reached after onMissing, and restores the placement hint.
            if (barcode == null)
            {
                textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));

                return;
            }

            int colorId ;

            boolean availableBarCode = ((barcode != null) ? !barcode.rawValue.isEmpty() : false); // not null + not empty

            // A non-empty value gets a green box and the read-OK text. An empty value gets a red
            // box and the invalid text. The two branches differ only in color and message.
            if (availableBarCode)
            {
                colorId = ContextCompat.getColor(mContext, R.color.item_green);

                mRectPaint = new Paint();
                mRectPaint.setColor(colorId);
                mRectPaint.setStyle(Paint.Style.STROKE);
                mRectPaint.setStrokeWidth(4.0f);

                mTextPaint = new Paint();
                mTextPaint.setColor(colorId);
                mTextPaint.setTextSize(36.0f);

                RectF rect = new RectF(barcode.getBoundingBox());
                rect.left = translateX(rect.left);
                rect.top = translateY(rect.top);
                rect.right = translateX(rect.right);
                rect.bottom = translateY(rect.bottom);
                canvas.drawRect(rect, mRectPaint);

                textViewInfo.setText(getString(R.string.qRcodeReadOk));
            }
            else
            {
                colorId = ContextCompat.getColor(mContext, R.color.redcolor);

                mRectPaint = new Paint();
                mRectPaint.setColor(colorId);
                mRectPaint.setStyle(Paint.Style.STROKE);
                mRectPaint.setStrokeWidth(4.0f);

                mTextPaint = new Paint();
                mTextPaint.setColor(colorId);
                mTextPaint.setTextSize(36.0f);

                RectF rect = new RectF(barcode.getBoundingBox());
                rect.left = translateX(rect.left);
                rect.top = translateY(rect.top);
                rect.right = translateX(rect.right);
                rect.bottom = translateY(rect.bottom);
                canvas.drawRect(rect, mRectPaint);

                textViewInfo.setText(getString(R.string.invalidQRCode));
            }
        }

    }
}
