/*
 * Shows a maintenance screen for one connected pool product, picked by serial number, as a
 * sectioned list. Its sections depend on the product kind: an information block, then either the
 * relay's associated devices or, for other products, optional output programs and rows for
 * calibration or network setup, remote access, live readings, software update and factory reset.
 * Rows are tappable only while the product is reached over Bluetooth, and taps open other screens
 * or confirmation dialogs that send commands to the product. Results come back as ProductEvent and
 * BluetoothEvent bus messages on the main thread, which hide the busy indicator, show popups and
 * refresh the list through updateUI. The static sections read the activity's device field
 * directly, so onCreate must resolve the device before the adapter is built.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the selected product for the whole screen. Each nested section keeps a reference to this
 * activity and reads its device field every time it counts or binds rows, so changes to the
 * product show up at the next refresh.
 */
public class ControllerMaintenanceActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    private ControllerMaintenanceRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Product being maintained, resolved once in onCreate. When it cannot be resolved, onCreate
     * finishes the activity instead of building the list.
     */
    private Product device;
    /**
     * Serial number taken from saved state or the launching intent. It stays null when the
     * inherited device is used instead, and it is forwarded to the remote access and live reading
     * screens.
     */
    private String deviceSerialNumber;
    private CurvesView curvesView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_maintenance_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state is checked first, so after recreation the serial stored by
        // onSaveInstanceState is used rather than the intent extra.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        }
        // A null or empty serial falls back to the device already held by the base activity.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        } else {
            device = super.device;
        }
        // Without a device there is nothing to show, and the adapter constructor below
        // dereferences device, so the activity closes before it gets there.
        if (device == null) {
            finish();
            return;
        }

        // Writes fixed input settings into the product object before any section binds, replacing
        // whatever input settings it held.
        setInputsDefaultValues();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.maintenance));

        // The toolbar's up arrow does the same as the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter builds all its sections right away from device, so this call has to come
        // after the null check above.
        recyclerViewAdapter = new ControllerMaintenanceRecyclerViewAdapter((ControllerMaintenanceActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Divider with a custom offset rule: rows whose section item view type is 1 get no divider
        // offset, and every other row gets the default offset from DividerItemDecoration.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
    }

    /**
     * Fills the first input slots according to the product kind. Each input gets a sensor type, a
     * reading interval, a unit and two conversion expressions: the function turns a raw value x
     * into the displayed value, and the reverse function turns it back. The first matching branch
     * wins, so a type 25 product gets its four-input setup even if it also counts as a pool sensor
     * product. Products that match no branch keep their inputs untouched.
     */
    private void setInputsDefaultValues() {
        if (device.manufacturerData.getType() == 25) {
            device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
            device.inputsData.mInputs[0].setInterval(15);
            device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
            // Raw readings are in hundredths: a raw 2534 shows as 25.34 degrees Celsius, and the
            // reverse expression maps 25.34 back to 2534.
            device.inputsData.mInputs[0].setFunction("x/100.0");
            device.inputsData.mInputs[0].setReverseFunction("x*100.0");

            device.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
            device.inputsData.mInputs[1].setInterval(15);
            device.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
            // Same hundredths scaling as the thermometer: a raw 720 reads as pH 7.20.
            device.inputsData.mInputs[1].setFunction("x/100.0");
            device.inputsData.mInputs[1].setReverseFunction("x*100.0");

            device.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
            device.inputsData.mInputs[2].setInterval(15);
            device.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
            // Redox values pass through unchanged, so the raw and displayed values are equal.
            device.inputsData.mInputs[2].setFunction("x");
            device.inputsData.mInputs[2].setReverseFunction("x");

            // The fourth input gets no unit and is read at interval 1 instead of 15; its value
            // passes through unchanged.
            device.inputsData.mInputs[3].setType(Input.SensorType.flowswitch_NO);
            device.inputsData.mInputs[3].setInterval(1);
            device.inputsData.mInputs[3].setFunction("x");
            device.inputsData.mInputs[3].setReverseFunction("x");
        } else if (device.isPoolSensorProduct()) {
            device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
            device.inputsData.mInputs[0].setInterval(15);
            device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
            device.inputsData.mInputs[0].setFunction("x/100.0");
            device.inputsData.mInputs[0].setReverseFunction("x*100.0");

            device.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
            device.inputsData.mInputs[1].setInterval(15);
            device.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
            device.inputsData.mInputs[1].setFunction("x/100.0");
            device.inputsData.mInputs[1].setReverseFunction("x*100.0");

            device.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
            device.inputsData.mInputs[2].setInterval(15);
            device.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
            device.inputsData.mInputs[2].setFunction("x");
            device.inputsData.mInputs[2].setReverseFunction("x");
        } else if (device.isPressureAnalyzer()) {
            // A single pressure input read at interval 1. Worked example: a raw 1000 gives (1500 -
            // 500) / 1000 = 1.0 bar, and the reverse expression maps 1.0 bar to (1000 + 500) / 1.5
            // = 1000, so the two expressions invert each other.
            device.inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
            device.inputsData.mInputs[0].setInterval(1);
            device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
            // Raw value to bar: P = 0.0015 * x - 0.5
            device.inputsData.mInputs[0].setFunction("(1.5*x-500.0)/1000.0");

            // Bar to raw value: x = (P + 0.5) / 0.0015
            device.inputsData.mInputs[0].setReverseFunction("(x*1000.0+500.0)/1.5");
        }
    }

    /**
     * Stores only the serial number; onCreate looks the device up again in DataManager. A null
     * serial is stored as null, and the recreated activity then falls back to the inherited
     * device.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    /**
     * Refreshes the rows on every return to the screen, so enabled and disabled rows match the
     * current Bluetooth state, and then calls the base activity's ensureBleIsAvailable.
     */
    protected void onResume() {
        super.onResume();
        updateUI();
        ensureBleIsAvailable();
    }

    /**
     * In DFU mode the update decision is made locally from isUpdateAvailable, without contacting
     * the product. Otherwise the busy indicator is shown and an identification is requested. The
     * indicator stays until a product event for this device reaches a case that hides it, and
     * event type 4 is the case that then shows the update or up-to-date popup.
     */
    private void onClickCheckForUpdate(View view) {
        if (device.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU) {
            if (isUpdateAvailable(device)) {
                showControllerUpdateRequiredPopup(device);
            } else {
                showControllerAlreadyUpToDatePopup(device);
            }
        } else {
            showBusy(true);
            device.identificationInstall();
        }
    }

    /**
     * Asks for confirmation first. Only the Reset button shows the busy indicator and sends the
     * factory reset command; Cancel just closes the dialog.
     */
    private void onClickFactoryReset(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.factoryReset));
        builder.setMessage(getString(R.string.areYouSure));
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBusy(true);
                device.factoryReset();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Button colours are set after show(), because getButton only returns buttons once the
        // dialog has been created.
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * The adapter stays null until onCreate builds it, so the check stops earlier calls from
     * failing.
     */
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Used by the first option row for relays and for products shown with a calibrate row. Relays
     * open Wi-Fi setup when they are Wi-Fi configurable and network settings otherwise; any other
     * product goes to sensor calibration. Both relay screens are flagged as outside the
     * installation flow.
     */
    private void onActionClick(View view) {
        // Lien avec produit reseau / wifi setup
        Intent intent;
        if (device.isRelayProduct()) {
            if (device.isWifiConfigurable()) {
                intent = new Intent(mThisActivity, WifiSetupActivity.class);
            } else {
                intent = new Intent(mThisActivity, NetworkSettingsActivity.class);
            }
            intent.putExtra("fromInstallation", false);
            startActivity(intent);
        } else {
            startSensorCalibrationActivity(device);
        }
    }

    /**
     * Opens a screen only for pool sensor products and does nothing for any other product. Types
     * 148 and 55 go to the direct calibration screen, and all other pool sensors go to the
     * step-by-step setup. Both start at input index 1, outside the installation flow.
     */
    private void startSensorCalibrationActivity(Product product) {
        if (product.isPoolSensorProduct()) {
            if (product.manufacturerData.getType() == 148 || product.manufacturerData.getType() == 55) {
                Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                intent.putExtra("inputIndex", 1);
                intent.putExtra("fromInstallation", false);
                startActivity(intent);
            } else {
                final Intent intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                intent.putExtra("inputIndex", 1);
                intent.putExtra("fromInstallation", false);
                startActivity(intent);
            }
        }
    }

    /**
     * Passes the serial on so the signal strength test screen works on the same device; the slide
     * animation applies to this transition only.
     */
    private void onClickRemoteAccess(View view) {
        Intent intent = new Intent(this, LoraSignalStrengthTestActivity.class);
        intent.putExtra("fromInstallation", false);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opens the live input readings for this device, identified by its serial number, with the
     * same slide animation.
     */
    private void onClickInstantValues(View view) {
        Intent intent = new Intent(this, ControllerInputsValueReadingActivity.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The position is an index into the relay's associated devices list, matching how
     * RelayInventorySection binds its rows. Entries that DataManager cannot resolve produce no
     * dialog, so tapping a row labelled with a raw identifier does nothing.
     */
    private void onClickRelayInventory(int position) {
        final Product child;
        child = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(position));
        if (child != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
            builder.setTitle(child.getDefaultName());

            String message = "";
            // A date of 0 milliseconds counts as no communication yet and leaves the dialog
            // message empty; otherwise the message shows the formatted date of the last radio
            // contact.
            if (WFBLUtils.getDateMillis(child.communicationData.getLastRadioCommunication()) != 0) {
                message = getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(child.communicationData.getLastRadioCommunication())));
            }

            builder.setMessage(message);
            builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBusy(true);
                    // Builds a dissociation request (mbAssociation false) that names only this
                    // child's serial number and hands it to the relay's maintenanceDissociation.
                    // The busy indicator stays until a product event hides it.
                    CommandeAssociation pairing;
                    pairing = new CommandeAssociation();
                    pairing.mbAssociation = false;
                    pairing.mTblAssocieDissocie.add(child.manufacturerData.getSN());
                    device.maintenanceDissociation(pairing);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        }
    }

    /**
     * Reacts only while resumed and only to events for this activity's device. Events for other
     * products, or events that arrive while paused, are dropped, and the refresh in onResume
     * brings the rows up to date later.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (isResumed) {
            if (event.product != null) {
                if (event.product.equals(device)) {
                    switch (event.type) {
                        // Type 1 plays a sound, ends the BLE connection and hides the busy
                        // indicator, then asks for Bluetooth to be turned on if BLE is not
                        // started.
                        case 1:
                            SoundPlayer.getInstance().playSound(false);
                            BleManager.getInstance().endConnection();
                            showBusy(false);
                            if (!App.getInstance().isBluetoothLEStarted()) {
                                askBTActivation();
                            }
                            break;
                        case 3:
                            // Type 3 hands the product to the base activity's identification
                            // handling.
                            onProductIdentification(device);
                            break;
                        // Type 4 ends the connection, marks the product as read and refreshes the
                        // rows before deciding on the update popup. It then saves the product
                        // through DataManager and passes it to Networking.updateIJCModule.
                        case 4:
                            BleManager.getInstance().endConnection();
                            hasBeenRead = true;
                            showBusy(false);
                            updateUI();

                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device);
                            } else {
                                showControllerAlreadyUpToDatePopup(device);
                            }

                            DataManager.getInstance().saveProduct(device);
                            // mise a jour du module IJC associe
                            Networking.updateIJCModule(device);
                            break;
                        case 6:
                            // Type 6 only hides the busy indicator and refreshes the rows.
                            showBusy(false);
                            updateUI();
                            break;
                        case 12:
                            // Type 12 shows a check popup with an empty message; the screen
                            // refreshes and closes only when the popup runs its callback.
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                    finish();
                                }
                            });
                            break;
                        case 14:
                            // Type 14 carries a key in the event body. Values outside 0 to 9999999
                            // are forced to 0, so -5 or 10000000 behave like 0. A zero key is
                            // stored on the product, and the requester, when present, is told the
                            // key was handled. Any other key, such as 1234, goes to askForKey for
                            // this device.
                            int key = event.body.getInt("key");
                            if (key < 0 || key > 9999999) {
                                key = 0;
                            }
                            if (key == 0) {
                                device.generalData.setBluetoothKey(key);

                                if (device.isRelayProduct()) {
                                    if (device.getRequester() != null) {
                                        device.getRequester().bluetoothKeyHasBeenHandled();
                                    }
                                } else {
                                    if (device.getRequester() != null) {
                                        device.getRequester().bluetoothKeyHasBeenHandled();
                                    }
                                }
                            } else {
                                askForKey(key, device);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The base class always sees the event first, even when this screen is paused. The local
     * refresh then uses the same resumed and same-device filter as onProductEvent, and only type 1
     * triggers it.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);
        if (isResumed) {
            if (event.product != null) {
                if (event.product.equals(device)) {
                    switch (event.type) {
                        case 1:
                            updateUI();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One row per output program of the device, under a header and with no footer. The section is
     * empty for products that are not pool programming products. Each row shows the output number,
     * a status line, a switch that mirrors the program state and a status image.
     */
    static class PoolProgrammingSection extends Section {
        ControllerMaintenanceActivity activity;
        String title;
        int index;

        public PoolProgrammingSection(ControllerMaintenanceActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
            setHasFooter(false);
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null) {
                if (activity.device.isPoolProgrammingProduct()) {
                    return activity.device.poolProgramming.mPrograms.length;
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new PoolProgrammingViewHolder(view);
        }

        /**
         * Reads the program at the same index from the live device. The status line stays empty
         * while communicationData reports that the device is communicating.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final PoolProgrammingViewHolder itemHolder = (PoolProgrammingViewHolder) holder;
            PoolProgramming.PoolProgram program = activity.device.poolProgramming.mPrograms[position];
            PoolProgramming.PoolProgram cachedProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[position];

            // Outputs are numbered from 1, so position 0 shows as output 1.
            String text = activity.getString(R.string.output) + " " + (position + 1);
            itemHolder.tvTitle.setText(text);

            String infoText = "";
            if (!activity.device.communicationData.isCommunicating()) {
                switch (program.state) {
                    case inactive:
                        infoText = activity.getString(R.string.turnedOff);
                        break;
                    case active:
                        infoText = activity.getString(R.string.turnedOn);
                        break;
                    case manual:
                        // Manual mode with no remaining time leaves the status empty; with time
                        // left it shows the on label followed by the countdown.
                        if (program.remainingDuration > 0) {
                            infoText = activity.getString(R.string.turnedOn);

                            infoText += " - " + activity.getString(R.string.timeRemaining).toLowerCase() + " ";

                            // Seconds are split into minutes and seconds: 125 becomes 02:05.
                            // Minutes are not capped at 59, so 3725 shows as 62:05.
                            int mins = program.remainingDuration / 60;
                            int secs = program.remainingDuration % 60;
                            infoText += String.format("%02d:%02d", mins, secs);
                        }
                        break;
                    case boost:
                        // The boost status starts with the upper-cased boost label, followed by
                        // the on label and the remaining time in the same mm:ss form.
                        text = activity.getString(R.string.boost).toUpperCase();
                        infoText = text + " - " + activity.getString(R.string.turnedOn) + " ";

                        int mins = program.remainingDuration / 60;
                        int secs = program.remainingDuration % 60;
                        infoText += String.format("%02d:%02d", mins, secs);
                        break;
                }
            }

            itemHolder.tvStatus.setText(infoText);
            // Any state other than inactive, including manual and boost, shows the switch as on.
            itemHolder.swState.setChecked(program.state != PoolProgramming.PoolProgram.PoolProgramState.inactive);
            // The status image is chosen from the device and the program together.
            itemHolder.ivProduct.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(activity.device, program));
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch swState;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                swState = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);
                // The alert icon is hidden but is still given a grey arrow drawable.
                ivAlert.setVisibility(View.GONE);
                Drawable mShowcaseArrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate() gives this drawable its own state, so the grey tint does not carry over
                // to other uses of the same drawable resource.
                mShowcaseArrow.mutate();
                mShowcaseArrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(mShowcaseArrow);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                // Hides the footer title; this section is built without a footer anyway.
                tvTitle.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Action rows grouped by index: index 0 holds the actions that depend on the product kind,
     * index 1 the software update row and index 2 the factory reset row. A footer is shown only
     * when a non-empty footer text is passed in.
     */
    static class OptionSection extends Section {
        ControllerMaintenanceActivity activity;
        String title;
        String footer;
        int index;

        public OptionSection(ControllerMaintenanceActivity activity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;
            if (footer.isEmpty()) {
                setHasFooter(false);
            } else {
                setHasFooter(true);
            }
        }

        @Override
        public int getContentItemsTotal() {
            // Only index 0 varies: 3 rows for pool sensor products, 2 for pressure analyzers and 1
            // for anything else. Indexes 1 and 2 always have exactly one row.
            if (index == 0 && activity.device != null) {
                if (activity.device.isPoolSensorProduct()) {
                    return 3;
                } else if (activity.device.isPressureAnalyzer()) {
                    return 2;
                }
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setText(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new OptionViewHolder(view);
        }

        /**
         * A row is enabled only while the device is reached over Bluetooth and has a known
         * Bluetooth device. Enabled rows get a click listener and an accent colour; disabled rows
         * have their listener removed and grey text. Removing the listener matters because holders
         * are reused, and a row rebound as disabled would otherwise keep an earlier listener.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final OptionViewHolder itemHolder = (OptionViewHolder) holder;
            switch (index) {
                case 0:
                    switch (position) {
                        // Position 0 depends on the product kind: relays get network settings,
                        // pool programming products and pressure analyzers get remote access, and
                        // anything else gets calibrate.
                        case 0:
                            itemHolder.ivProduct.setVisibility(View.GONE);
                            if (activity.device.isRelayProduct()) {
                                itemHolder.tvTitle.setText(activity.getString(R.string.networkSettings));
                                if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.onActionClick(v);
                                        }
                                    });
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                                } else {
                                    itemHolder.itemView.setOnClickListener(null);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                                }
                            } else if (activity.device.isPoolProgrammingProduct() || activity.device.isPressureAnalyzer()) {
                                itemHolder.ivProduct.setVisibility(View.GONE);
                                // Remote access needs a parent serial number. Without one the row
                                // reads no relay and stays disabled, even over Bluetooth.
                                if (activity.device.generalData.getParentSN().isEmpty()) {
                                    itemHolder.tvTitle.setText(activity.getString(R.string.noRelay));
                                } else {
                                    itemHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));
                                }

                                if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null && !activity.device.generalData.getParentSN().isEmpty()) {
                                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.onClickRemoteAccess(v);
                                        }
                                    });
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                                } else {
                                    itemHolder.itemView.setOnClickListener(null);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                                }
                                itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            } else {
                                itemHolder.tvTitle.setText(activity.getString(R.string.calibrate));
                                if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.onActionClick(v);
                                        }
                                    });
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                                } else {
                                    itemHolder.itemView.setOnClickListener(null);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                                }
                            }
                            itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                        case 1:
                            // Position 1 exists only when index 0 has 2 or 3 rows: pressure
                            // analyzers show live readings here, and pool sensors show remote
                            // access.
                            if (activity.device.isPressureAnalyzer()) {
                                itemHolder.ivProduct.setVisibility(View.GONE);
                                itemHolder.tvTitle.setText(activity.getString(R.string.sensorsReading));
                                if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.onClickInstantValues(v);
                                        }
                                    });
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                                } else {
                                    itemHolder.itemView.setOnClickListener(null);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                                }
                                itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            } else {
                                itemHolder.ivProduct.setVisibility(View.GONE);
                                if (activity.device.generalData.getParentSN().isEmpty()) {
                                    itemHolder.tvTitle.setText(activity.getString(R.string.noRelay));
                                } else {
                                    itemHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));
                                }

                                if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null && !activity.device.generalData.getParentSN().isEmpty()) {
                                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.onClickRemoteAccess(v);
                                        }
                                    });
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                                } else {
                                    itemHolder.itemView.setOnClickListener(null);
                                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                                }
                                itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            }
                            break;
                        case 2:
                            // Position 2 exists only for pool sensor products and opens the live
                            // readings.
                            itemHolder.ivProduct.setVisibility(View.GONE);
                            itemHolder.tvTitle.setText(activity.getString(R.string.sensorsReading));
                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickInstantValues(v);
                                    }
                                });
                                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                            } else {
                                itemHolder.itemView.setOnClickListener(null);
                                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }
                            itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                    break;
                case 1:
                    // Index 1 holds only the software update row.
                    switch (position) {
                        case 0:
                            itemHolder.ivProduct.setVisibility(View.GONE);
                            itemHolder.tvTitle.setText(activity.getString(R.string.softwareUpdate));
                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickCheckForUpdate(v);
                                    }
                                });
                                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                            } else {
                                itemHolder.itemView.setOnClickListener(null);
                                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }
                            itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                    break;
                case 2:
                    // Index 2 holds only the factory reset row, drawn in red when enabled.
                    switch (position) {
                        case 0:
                            itemHolder.ivProduct.setVisibility(View.GONE);
                            itemHolder.tvTitle.setText(activity.getString(R.string.factoryReset));
                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickFactoryReset(v);
                                    }
                                });
                                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                            } else {
                                itemHolder.itemView.setOnClickListener(null);
                                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }
                            itemHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public OptionViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                // Keeps the footer title visible, since this section has a footer only when footer
                // text was given.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Lists the relay's associated devices, one row each, under a header and with no footer. A row
     * shows the device's default name when DataManager knows the device, and otherwise the raw
     * inventory entry; tapping a row opens the dissociation dialog.
     */
    static class RelayInventorySection extends Section {
        ControllerMaintenanceActivity activity;
        String title;
        int index;

        public RelayInventorySection(ControllerMaintenanceActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null) {
                return activity.device.relayInventory.associatedDevices.size();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new ControllerInformationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ControllerInformationViewHolder itemHolder = (ControllerInformationViewHolder) holder;
            switch (index) {
                case 0:
                    Product device = DataManager.getInstance().getDevice(activity.device.relayInventory.associatedDevices.get(position));
                    itemHolder.tvTitle.setText(device != null ? device.getDefaultName() : String.valueOf(activity.device.relayInventory.associatedDevices.get(position)));
                    // The listener captures the bind-time position, which is the index
                    // onClickRelayInventory uses to look up the child again.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onClickRelayInventory(position);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public ControllerInformationViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();
                // The image, alert and info views are hidden once here, so these rows show only
                // the title.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Information rows: the default name is always shown, and a battery row is added for battery
     * products whose voltage is known.
     */
    static class ControllerInformationSection extends Section {
        ControllerMaintenanceActivity activity;
        String title;
        int index;

        public ControllerInformationSection(ControllerMaintenanceActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null && activity.device.isBattery()) {
                if (activity.device.generalData.getBatteryVoltage() != null) {
                    return 2;
                }
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new ControllerInformationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ControllerInformationViewHolder itemHolder = (ControllerInformationViewHolder) holder;
            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(activity.getString(R.string.defaultName));
                            itemHolder.tvInfo.setText(activity.device.getDefaultName());
                            // Listeners are cleared because these rows are read-only and their
                            // holders may be reused.
                            itemHolder.itemView.setOnClickListener(null);
                            itemHolder.tvInfo.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(activity.getString(R.string.battery));
                            // The battery level is multiplied by 20 to give a percentage: level 3
                            // shows as 60%.
                            itemHolder.tvInfo.setText(String.format("%d%%", activity.device.getBatteryLevel() * 20));
                            itemHolder.itemView.setOnClickListener(null);
                            itemHolder.tvInfo.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public ControllerInformationViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Builds the section list once, keyed "0", "1" and so on in display order. Every product
     * starts with the information section. Relays then get their inventory, the index 0 actions
     * and the factory reset row, but no software update row. Pool programming products get their
     * program list before the three option groups, and all other products get the three option
     * groups directly. Only the last group carries the keep-close footer.
     */
    private class ControllerMaintenanceRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ControllerMaintenanceRecyclerViewAdapter(ControllerMaintenanceActivity activity) {
            addSection(String.valueOf(0), new ControllerInformationSection(activity, getString(R.string.information), 0));
            if (!device.isRelayProduct()) {
                if (device.isPoolProgrammingProduct()) {
                    addSection(String.valueOf(1), new PoolProgrammingSection(activity, "", 0));
                    addSection(String.valueOf(2), new OptionSection(activity, "", "", 0));
                    addSection(String.valueOf(3), new OptionSection(activity, "", "", 1));
                    addSection(String.valueOf(4), new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                } else {
                    addSection(String.valueOf(1), new OptionSection(activity, "", "", 0));
                    addSection(String.valueOf(2), new OptionSection(activity, "", "", 1));
                    addSection(String.valueOf(3), new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                }
            } else {
                addSection(String.valueOf(1), new RelayInventorySection(activity, getString(R.string.devices), 0));
                addSection(String.valueOf(2), new OptionSection(activity, "", "", 0));
                addSection(String.valueOf(3), new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
            }
        }

        /**
         * For relays, hides section "1", the inventory, while it has no associated devices and
         * shows it again once it has some; non-relay products keep every section visible. The
         * redraw goes through the outer field, which holds this same adapter.
         */
        public void update() {
            if (device.isRelayProduct()) {
                if (device.relayInventory.associatedDevices.isEmpty()) {
                    getSection(String.valueOf(1)).setVisible(false);
                } else {
                    getSection(String.valueOf(1)).setVisible(true);
                }
            }
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
