/*
 * Runs Bluetooth Low Energy discovery as a single shared instance and turns matching
 * advertisements into Product entries in DataManager. Start and stop work is posted to a private
 * HandlerThread, and each start schedules a restart that stops the scan and starts it again
 * SCAN_PAUSE later, so scanning runs in repeating SCAN_DURATION windows until a stop clears the
 * pending posts. Each advertisement is parsed with BLEUtilitaires, its product type resolved from
 * service UUIDs or, for DFU records, from its name, and notifyScannedDevice finds or creates the
 * Product, refreshes its mode, RSSI and device link, and posts BluetoothEvent updates. A receiver
 * on adapter state changes restarts or ends scanning.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BLE_Scanner {

    private static BLE_Scanner instance = null;



    /**
     * Length in milliseconds of each scan window before mRunnableRestart stops and restarts it.
     */
    private int SCAN_DURATION = 10000;
    /**
     * Gap in milliseconds between that stop and the following start.
     */
    private int SCAN_PAUSE = 1000;

    private BluetoothManager    mBluetoothManager;
    /**
     * Bound to the "BluetoothScan" thread; every start, stop and restart runs here in posting
     * order.
     */
    private Handler             handler;
    private BluetoothAdapter    mBluetoothAdapter = null;

    /**
     * Read by both scan callbacks and the adapter receiver; results that arrive while it is false
     * are ignored.
     */
    private Boolean             isScanning = false;

    /**
     * Only one callback is used on a given device: this one on API 21 and up, the LeScanCallback
     * below on API 18 to 20.
     */
    private ScanCallback        lollipopBLEScanCallback;
    private BluetoothAdapter.LeScanCallback BLEScanCallback;

    private Runnable            mRunnableRestart;

    private final BroadcastReceiver mBtaReceiver;

    /**
     * Creates the instance on first call; the constructor also registers the adapter-state
     * receiver on the App context, so that registration happens once.
     */
    public static BLE_Scanner getInstance() {
        if(instance == null) {
            instance = new BLE_Scanner();
        }
        return instance;
    }


    private BLE_Scanner() {

        HandlerThread thread = new HandlerThread("BluetoothScan");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper);


        mBluetoothAdapter = null;

        isScanning = false;


        // The adapter and LeScanCallback are set only when the service exists and the API level is
        // at least 18; otherwise mBluetoothAdapter stays null and startBLEScanDevices posts
        // nothing.
        this.mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.mBluetoothManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();

            this.BLEScanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(BluetoothDevice bleDevice, int rssi, byte[] scanRecord)
                {
                    if (isScanning) {
                        traiteAdvertisement(bleDevice, rssi, scanRecord);
                    }

                }
            };
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            this.lollipopBLEScanCallback = new ScanCallback()
            {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType,result);
                    if (isScanning) {
                        traiteScanResult(result);
                    }
                }

                @Override
                public void onScanFailed(final int errorCode)
                {
                    super.onScanFailed(errorCode);
                    // On failure it clears any pending restart and restarts at once: stop, then
                    // start after SCAN_PAUSE. The flag stays set so that the stop reaches stopScan.
                    isScanning = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.post(mRunnableRestart);
                }
            };
        }


        // Ends one scan window: stopBLEScan clears every pending post on the handler first, and
        // only then is the delayed start queued, so that clear cannot drop it. The start it
        // triggers schedules the next restart, which keeps the cycle going.
        this.mRunnableRestart = new Runnable() {
            @Override
            public void run() {
                stopBLEScan();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BLE_Scanner.this.startBLEScanDevices();
                    }
                }, SCAN_PAUSE);

            }
        };

        this.mBtaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {

                        case BluetoothAdapter.STATE_ON: {

                            Runnable run = new Runnable() {

                                @Override
                                public void run() {
                                    // The scan restarts only while the app is in the foreground,
                                    // but listeners get event code 2 either way.
                                    if (App.getInstance().isInForeground) {
                                        startBLEScanDevices();
                                    }
                                    EventBus.getDefault().post(new BluetoothEvent(null, 2, null));
                                }
                            };
                            // new Handler() binds to the looper of the thread running onReceive,
                            // which for a receiver registered without a scheduler is the main
                            // thread, so this work runs there after onReceive returns.
                            Handler handler1 = new Handler();
                            handler1.post(run);
                            break;
                        }
                        case BluetoothAdapter.STATE_OFF: {
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    // Stops only if a scan is flagged, then marks every known
                                    // product unreachable over Bluetooth while holding the devices
                                    // list lock, empties the nearby list and posts event code 3.
                                    if (isScanning) {
                                        stopBLEScan();
                                    }
                                    synchronized (DataManager.getInstance().getDevicesList()) {
                                        for (Product dev : DataManager.getInstance().getDevicesList()) {
                                            dev.communicationData.setByBluetooth(false);
                                        }
                                    }
                                    DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
                                    EventBus.getDefault().post(new BluetoothEvent(null, 3, null));
                                }
                            };
                            Handler handler1 = new Handler();
                            handler1.post(run);
                            }
                    }
                }
            }
        };
        IntentFilter mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        App.getInstance().registerReceiver(this.mBtaReceiver, mFilter);
    }


    /**
     * Needs BLE enabled and an adapter; otherwise nothing is posted. The restart is queued before
     * the start, so the first window ends SCAN_DURATION after this call. The returned flag is read
     * before the posted start has run, so it reports the state from before this call.
     */
    public boolean startBLEScanDevices()
    {
        if ((BLEUtilitaires.isBluetoothLEStarted(App.getInstance())) && (this.mBluetoothAdapter != null)) {

            this.handler.postDelayed(mRunnableRestart, SCAN_DURATION);


            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // An empty filter list lets every advertisement through; low-latency mode
                        // gives faster results at a higher power cost.
                        ArrayList<android.bluetooth.le.ScanFilter> ScanF = new ArrayList<>();
                        android.bluetooth.le.ScanSettings.Builder scanSettingsBuilder = null;
                        android.bluetooth.le.ScanSettings scanSettings = null;
                        BluetoothLeScanner mBLEScanner = null;

                        scanSettingsBuilder = new android.bluetooth.le.ScanSettings.Builder();
                        scanSettingsBuilder.setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY);
                        scanSettings = scanSettingsBuilder.build();
                        // This path takes the default adapter instead of mBluetoothAdapter and
                        // sets the flag with no result to check, since startScan returns nothing.
                        mBLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                        mBLEScanner.startScan(ScanF, scanSettings, lollipopBLEScanCallback);

                        isScanning = true;
                    }
                    else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        boolean mIsScanning = false;
                        // On API 18 to 20 the flag follows the boolean that startLeScan returns.
                        mIsScanning = mBluetoothAdapter.startLeScan(BLEScanCallback);
                        if (mIsScanning == true) {
                            isScanning = true;
                        } else {
                            isScanning = false;
                        }
                    }
                    else {
                        isScanning = false;
                    }

                }
            });


        }

        return this.isScanning;
    }



    /**
     * Removes every pending post on the scan handler, including a queued restart or start, so on
     * its own it ends the scan cycle until startBLEScanDevices runs again. The posted stop does
     * nothing when no scan is flagged.
     */
    private void stopBLEScan() {

        this.handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                if (!isScanning) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    android.bluetooth.le.BluetoothLeScanner mBLEScanner = null;

                    mBLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                    if (mBLEScanner != null) {
                        // Hands any batched results still held by the scanner to the callback
                        // before the scan stops.
                        mBLEScanner.flushPendingScanResults(lollipopBLEScanCallback);
                        mBLEScanner.stopScan(lollipopBLEScanCallback);
                    }
                } else if (Build.VERSION.SDK_INT >= 18) {
                    mBluetoothAdapter.stopLeScan(BLEScanCallback);
                }

                isScanning = false;
            }

        });
    }

    /**
     * Public way to end scanning; because the pending restart is removed, no further window
     * starts.
     */
    public void  stopBLEScanDevices(){
        stopBLEScan();
    }












    /**
     * Maps a DFU advertised name to a product type code, or 0 for a name not listed; the first
     * matching branch wins.
     */
    private int typeFromDFUName(String name,ArrayList<byte[]> data)
    {
        int type = 0;

        if (name.equals("DFU-MAS")) {
            type = 0x94;
        }
        else if (name.equals("DFU-MPC")) {
            type = 0x97;
        }
        else if (name.equals("DFU-LRPC")) {
            type = 0x15;
        }
        else if (name.equals("DFU-LRPG")) {
            type = 0x19;
        }
        else if (name.equals("DFU-LRPR")) {
            type = 0x1D;
        }
        else if (name.equals("DFU-LRPR-US")) {
            type = 0x1E;
        }
        else if (name.equals("DFU-LRPCVS")) {
            type = 0x30;
        }
        else if (name.equals("DFU-LRPBLT")) {
            type = 0x21;
        }
        else if (name.equals("DFU-LRPG2")) {
            type = 0x2F;
        }
        else if (name.equals("DFU-LRPSWAN")) {
            type = 0x37;
        }
        else if (name.equals("DFU-BL")) {
            type = 0x52;
        }
        else if (name.equals("DFU-BLIS")) {
            type = 0x22;
        }
        else if (name.equals("DFU-BLIP")) {
            type = 0xE2;
        }
        else if (name.equals("DFU-BLOL")) {
            type = 0x42;
        }
        else if (name.equals("DFU-LRIP")) {
            type = 0xE6;
        }
        else if (name.equals("DFU-LRIP-US")) {
            type = 0xEE;
        }
        else if (name.equals("DFU-LRFL")) {
            type = 0x75;
        }
        else if (name.equals("DFU-LRFL-US")) {
            type = 0x7E;
        }
        else if (name.equals("DFU-LRMS")) {
            type = 0x74;
        }
        else if (name.equals("DFU-LRMS-US")) {
            type = 0x7C;
        }
        else if (name.equals("DFU-SMART-IS")) {
            type = 0xA2;
        }
        else if (name.equals("DFU-SJ")) {
            type = 0xB2;
        }
        else if (name.equals("DFU-LRIPFL")) {
            type = 0xD6;
        }
        else if (name.equals("DFU-LRIPFL-US")) {
            type = 0xDE;
        }
        else if (name.equals("DFU-LRIS")) {
            type = 0x26;
        }
        else if (name.equals("DFU-LRIS-US")) {
            type = 0x2E;
        }
        else if (name.equals("DFU-LRIPWAN")) {
            type = 0x1A;
        }
        else if (name.equals("DFU-LRAG")) {
            type = 0x66;
        }
        else if (name.equals("DFU-LRAG-US")) {
            type = 0x6E;
        }
        else if (name.equals("DFU-LROL")) {
            type = 0x47;
        }
        else if (name.equals("DFU-LROL-US")) {
            type = 0x4F;
        }
        else if (name.equals("DFU-LRPR")) {
            type = 0x1D;
        }
        else if (name.equals("DFU-LRPR-US")) {
            type = 0x1E;
        }
        else if (name.equals("DFU-BLE")) {

            // For the generic DFU name the type comes from the manufacturer data: in each block
            // longer than 11 bytes the second-to-last byte is read as 0 to 255 (formatting with
            // %02X and parsing as base 16 drops the sign) and turned into a Product whose type is
            // kept. A later qualifying block overwrites an earlier one, and a null product leaves
            // the type unchanged.
            for (byte[] al : data) {
                if (al.length > 11) {
                    int manufacturerTypeInt = Integer.parseInt(String.format("%02X", al[al.length - 2]), 16);

                    Product p = DataManager.getInstance().createProductWithManufacturerType(manufacturerTypeInt);

                    if (p != null) {
                        type = p.manufacturerData.getType();
                    }
                }
            }
        }
        return type;
    }


    /**
     * Walks the available product types in order and returns the first whose service UUIDs were
     * advertised. Type 0xFD first gets a check on the first UUID of its variant-2 list; every
     * type, 0xFD included, then needs each UUID of its full list among the advertised ones, and an
     * empty list never matches. With no match, a DFU service UUID hands the decision to
     * typeFromDFUName; otherwise 0 means no known product.
     */
    private int productTypeFromAdvertise(ArrayList<UUID> aReadUUIDs,String name,ArrayList<byte[]> data) {
        BleUUID link = new BleUUID(App.getInstance().getClientID());

        for (Integer i : WFBLUtils.getAvailableProductTypes()) {
            if (i == 0xFD) {
                ArrayList<UUID> aListUuids = link.getServiceUUIDs(i, 2);

                if (aListUuids.isEmpty() == false && aReadUUIDs.contains(aListUuids.get(0))) {
                    return i;
                }
            }

            ArrayList<UUID> aListUuids = link.getServiceUUIDs(i, -1);
            if (aListUuids.isEmpty() == false) {
                boolean notDetected = false;

                for (UUID u : aListUuids) {
                    if (aReadUUIDs.contains(u) == false) {
                        notDetected = true;
                    }
                }
                if (notDetected == false) {
                    return i;
                }
            }
        }

        if ((aReadUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU)) || (aReadUUIDs.contains(BleUUID.UUID_SECURED_DFU))) {
            return typeFromDFUName(name,data);
        } else {
            return 0;
        }
    }

    /**
     * Gives 2 when the first UUID of type 0xFD's variant-2 list was advertised, else 0;
     * notifyScannedDevice uses the 2 to build a serial from the BLE address.
     */
    private int ipxTypeFromAdvertise(ArrayList<UUID> aReadUUIDs)
    {
        BleUUID link = new BleUUID(App.getInstance().getClientID());

        ArrayList<UUID> aListUuids = link.getServiceUUIDs(0xFD, 2);
        if (aListUuids.isEmpty() == false)
            if (aReadUUIDs.contains(aListUuids.get(0))) {
                return 2;
            }
        return 0;
    }


    /**
     * Handles results from the API 18 to 20 callback. Records without a complete local name or
     * with an unresolved type are dropped before anything is built. The name is trimmed only after
     * the type lookup, so typeFromDFUName sees it untrimmed.
     */
    private void traiteAdvertisement(final BluetoothDevice bleDevice, final int rssi, final byte[] scanRecord)
    {
        String name = BLEUtilitaires.getWholeName(scanRecord);
        ArrayList<UUID> aReadUUIDs = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> data = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        if (name.isEmpty()) {
            return;
        }

        int type = productTypeFromAdvertise(aReadUUIDs,name,data);
        int ipxType = ipxTypeFromAdvertise(aReadUUIDs);

        if (type == 0)
        {
            return;
        }

        name = name.trim();

        BLEDiscoveredDevices device = new BLEDiscoveredDevices();
        device.mAdresse = bleDevice.getAddress();
        device.mRssi = rssi;
        device.mBLEDevice = bleDevice;

        if ((aReadUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU)) || (aReadUUIDs.contains(BleUUID.UUID_SECURED_DFU) == true))
        {
            device.mbIsInDFU = true;
            device.mbIsInInstall = false;

            device.mName = name;
        } else {
            if (type == 0xFD) {


                device.mbIsInDFU = false;
                device.mbIsInInstall = false;

                device.mName = name;
                device.dataBytes = data;
            } else {
                device.mbIsInDFU = false;
                if (name.length() < 1) {
                    device.mName = name;
                }
                else
                {
                    // Outside DFU and type 0xFD the last character is a mode suffix: it is cut
                    // from the name, and "I" in either case flags install mode. Example: "POOL12I"
                    // gives name "POOL12" with install true; "POOL12N" gives "POOL12" with install
                    // false.
                    device.mName =  name.substring(0,name.length() -1);
                    if (name.substring(name.length() -1).equalsIgnoreCase("I")) {
                        device.mbIsInInstall = true;
                    } else {
                        device.mbIsInInstall = false;
                    }
                }
            }
        }

        device.mType = type;
        device.mIpxType = ipxType;
        // notifyScannedDevice builds the serial from these manufacturer data blocks.
        device.dataBytes = data;
        notifyScannedDevice(device);
    }

    /**
     * Same handling as traiteAdvertisement, fed from an API 21 ScanResult: the raw record bytes,
     * the device and the RSSI come from the result instead of callback arguments.
     */
    private void traiteScanResult(ScanResult r)
    {
        byte[] scanRecord = r.getScanRecord().getBytes();
        BluetoothDevice bleDevice = r.getDevice();
        int rssi = r.getRssi();

        String nomScanner = BLEUtilitaires.getWholeName(scanRecord);
        ArrayList<UUID> aReadUUIDs = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> data = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        if (nomScanner.isEmpty()) {
            return;
        }

        int type = productTypeFromAdvertise(aReadUUIDs,nomScanner,data);
        int ipxType = ipxTypeFromAdvertise(aReadUUIDs);

        if (type == 0)
        {
            return;
        }

        nomScanner = nomScanner.trim();

        BLEDiscoveredDevices device = new BLEDiscoveredDevices();
        device.mAdresse = bleDevice.getAddress();
        device.mRssi = rssi;
        device.mBLEDevice = bleDevice;

        if ((aReadUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU)) || (aReadUUIDs.contains(BleUUID.UUID_SECURED_DFU) == true))
        {
            device.mbIsInDFU = true;
            device.mbIsInInstall = false;

            device.mName = nomScanner;
        } else {
            if (type == 0xFD) {

                device.mbIsInDFU = false;
                device.mbIsInInstall = false;

                device.mName = nomScanner;
                device.dataBytes = data;
            } else {
                device.mbIsInDFU = false;
                if (nomScanner.length() < 1) {
                    device.mName = nomScanner;
                }
                else
                {
                    device.mName =  nomScanner.substring(0,nomScanner.length() -1);
                    if (nomScanner.substring(nomScanner.length() -1).equalsIgnoreCase("I")) {
                        device.mbIsInInstall = true;
                    } else {
                        device.mbIsInInstall = false;
                    }
                }
            }
        }

        device.mType = type;
        device.mIpxType = ipxType;
        device.dataBytes = data;
        notifyScannedDevice(device);
    }

    /**
     * Resolves a scanned device to a Product and updates it. signal tracks whether listeners hear
     * about it: it is set when the product is new or its Bluetooth mode changes, and cleared when
     * a DFU product first joins the nearby list.
     */
    private void notifyScannedDevice(BLEDiscoveredDevices device)
    {
        boolean signal = false;

        String bluetoothScanSN = "";
        if (device.dataBytes.isEmpty() == false) {
            // In each manufacturer block longer than 11 bytes, bytes 2 to 8 (seven bytes) in hex,
            // prefixed by the type as two hex digits, form the serial; the last qualifying block
            // wins.
            for (byte[] al : device.dataBytes) {
                if (al.length > 11) {
                    byte[] arrayByteSN = Arrays.copyOfRange(al, 2, 9);
                    bluetoothScanSN = String.format("%02X",device.mType) + Utilitaires.toHexa(arrayByteSN).replace(" ", "");
                }
            }
        }

        // An IPX device gets a serial built from its address, which replaces any serial from
        // above. Example: type 0xFD, IPX type 2 and address AA:BB:CC:DD:EE:FF give "FD", "0002",
        // "01", "00", "AABBCCDDEEFF" and "0001", so "FD00020100AABBCCDDEEFF0001".
        if (device.mIpxType == 2) {
            bluetoothScanSN = String.format("%02X%04X%02X%02X%s%04X",device.mType, device.mIpxType, 1, 0x00, device.mAdresse.replace(":","").toUpperCase(), 1);
        }

        Product deviceToAdd = null;
        // The lookup is by serial when one was built, otherwise by BLE address.
        if (!bluetoothScanSN.isEmpty()) {
            deviceToAdd = DataManager.getInstance().getDevice(bluetoothScanSN);
        }
        else
        {
            deviceToAdd = DataManager.getInstance().getDeviceWithAddress(device.mAdresse);
        }

        if (deviceToAdd == null) {
            signal = true;

            // An unknown device becomes a new Product of the scanned type; a serial is stored only
            // when one was built.
            deviceToAdd = DataManager.getInstance().createProductWithManufacturerType(device.mType, device.mIpxType);
            deviceToAdd.manufacturerData.setBleAddress(device.mAdresse);
            deviceToAdd.generalData.setName(device.mName);
            if (!bluetoothScanSN.isEmpty()) {
                deviceToAdd.manufacturerData.setSN(bluetoothScanSN);
            }
        }

        // Also set for products that already existed, so the stored address follows the latest
        // advertisement.
        deviceToAdd.manufacturerData.setBleAddress(device.mAdresse);

        // Mode precedence is DFU, then install, then normal; only a change of mode sets signal.
        if (device.mbIsInDFU == true)
        {
            if (deviceToAdd.communicationData.bluetoothMode.equals(CommunicationData.BluetoothMode.DFU) == false) {
                deviceToAdd.communicationData.bluetoothMode = CommunicationData.BluetoothMode.DFU;
                signal = true;
            }
        }
        else if (device.mbIsInInstall == true)
        {
            if (deviceToAdd.communicationData.bluetoothMode.equals(CommunicationData.BluetoothMode.I) == false) {
                deviceToAdd.communicationData.bluetoothMode = CommunicationData.BluetoothMode.I;
                signal = true;
            }
        }
        else {
            if (deviceToAdd.communicationData.bluetoothMode.equals(CommunicationData.BluetoothMode.N) == false) {
                deviceToAdd.communicationData.bluetoothMode = CommunicationData.BluetoothMode.N;
                signal = true;
            }
        }

        // RSSI is stored as the level from GeneralData.RssiRawToLevel, and written only when that
        // level differs.
        if (deviceToAdd.generalData.getRssi() != GeneralData.RssiRawToLevel(device.mRssi)) {
            deviceToAdd.generalData.setRssi(GeneralData.RssiRawToLevel(device.mRssi));
        }

        // A product that already holds a device object and is marked reachable keeps that object;
        // otherwise the scanned BluetoothDevice replaces it. Both paths leave it reachable by
        // Bluetooth.
        if ((deviceToAdd.communicationData.getBluetoothDevice() != null) && (deviceToAdd.communicationData.isByBluetooth()))
        {
            deviceToAdd.communicationData.setByBluetooth(true);
        }
        else{
            deviceToAdd.communicationData.setBluetoothDevice(device.mBLEDevice);
            deviceToAdd.communicationData.setByBluetooth(true);
        }

        // A DFU product is added to the nearby list only when absent, and that first add cancels
        // the event; in other modes addProductToBluetoothNearbyDevicesList is called on every
        // advertisement.
        if (deviceToAdd.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU)
        {
            if (DataManager.getInstance().getNearbyBluetoothDevice(deviceToAdd) == null) {
                DataManager.getInstance().addProductToBluetoothNearbyDevicesList(deviceToAdd);
                signal = false;
            }
        } else {
            DataManager.getInstance().addProductToBluetoothNearbyDevicesList(deviceToAdd);
        }

        if (signal) {
            // Event code 1 carries the updated product to listeners.
            EventBus.getDefault().post(new BluetoothEvent(deviceToAdd, 1, null));
        }

    }

    /**
     * Maps a product type code to a DFU name; any type not listed gives an empty string.
     */
    private String nomDFU(int type){
        String name;
        switch (type){
            case 0x94:name = "DFU-LRMAS";
                break;
            case 0x97:name = "DFU-LRMPC";
                break;
            case 0x19:name = "DFU-LRPG";
                break;
            case 0x1D:name = "DFU-LRPR";
                break;
            case 0x1E:name = "DFU-LRPR-US";
                break;
            case 0x21:name = "DFU-LRPBLT";
                break;
            case 0x2F:name = "DFU-LRPG2";
                break;
            case 0x37:name = "DFU-LRPSWAN";
                break;
            default : name = "";
        }
        return name;
    }


}
