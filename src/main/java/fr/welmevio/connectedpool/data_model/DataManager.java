package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.LRPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * The store of the app: the user's devices (one instance a device, found by serial number, BLE
 * address or platform id), their editable copies ("cache", one a device, kept until its pending
 * copy is dropped) and their pending copies ("current": a cache saved while its changes still wait
 * to be written to the device), the devices seen nearby over Bluetooth, the pools and gardens, and the
 * cloud's data-usage condition and temperature presets.
 * Devices, pending copies, pools and gardens saved here are kept in SharedPreferences and read
 * back when the app starts again.
 */
public class DataManager {

    private static final String PREFERENCES = "dataManager";
    private static final String DEVICE_PREFIX = "device:";
    private static final String CURRENT_PREFIX = "current:";
    private static final String POOL_PREFIX = "pool:";
    private static final String GARDEN_PREFIX = "garden:";
    private static final String CSV_FOLDER = "csv";

    private static DataManager instance;

    /** The App this state belongs to: a new App (a new process, or a new test) starts afresh. */
    private final App app;
    private final ArrayList<Product> devicesList = new ArrayList<>();
    private final ArrayList<Product> nearbyBluetoothDevicesList = new ArrayList<>();
    private final ArrayList<ConnectedPool> connectedPoolsList = new ArrayList<>();
    private final ArrayList<ConnectedGarden> connectedGardensList = new ArrayList<>();
    private final Map<Product, Product> caches = new IdentityHashMap<>();
    private final Map<String, Product> currents = new HashMap<>();
    private JSONObject dataUsageCondition = new JSONObject();
    private ArrayList<JSONObject> temperatureSchedulePresets = new ArrayList<>();

    public static synchronized DataManager getInstance() {
        if (instance == null || instance.app != App.getInstance()) {
            // set before load: the pools and gardens read back look their devices up here
            instance = new DataManager(App.getInstance());
            instance.load();
        }
        return instance;
    }

    private DataManager(App app) {
        this.app = app;
    }

    //region Devices

    /** The devices of the user; always the same list (the BLE scan locks on it). */
    public ArrayList<Product> getDevicesList() {
        return devicesList;
    }

    public Product getDevice(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty()) {
            return null;
        }
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (serialNumber.equals(device.manufacturerData.getSN())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** The stored device that is product itself or the same device (serial, else BLE address). */
    public Product getDevice(Product product) {
        return product == null ? null : find(devicesList, product);
    }

    public Product getDeviceWithAddress(String bleAddress) {
        if (bleAddress == null || bleAddress.isEmpty()) {
            return null;
        }
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (bleAddress.equalsIgnoreCase(device.manufacturerData.getBleAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** The device the cloud knows under that module id (idIJC). */
    public Product getDeviceWithPlatformId(String platformId) {
        if (platformId == null || platformId.isEmpty()) {
            return null;
        }
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (platformId.equals(device.manufacturerData.getIdIJC())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Adds the product unless it, or the same device, is already there. */
    public void addProductToDevicesList(Product product) {
        if (product == null) {
            return;
        }
        synchronized (devicesList) {
            if (find(devicesList, product) == null) {
                devicesList.add(product);
            }
        }
    }

    /** Writes the device down so that it is found again after a restart. */
    public void saveProduct(Product product) {
        String key = keyOf(product);
        if (key.isEmpty()) {
            return;
        }
        JSONObject json = new JSONObject();
        product.jsonEncode(json);
        getPreferences().edit().putString(DEVICE_PREFIX + key, json.toString()).apply();
    }

    /** Forgets the device: list, editable copy, pending copy and saved form. */
    public void dropProduct(Product product) {
        Product stored = getDevice(product);
        if (stored == null) {
            stored = product;
        }
        synchronized (devicesList) {
            devicesList.remove(stored);
        }
        caches.remove(stored);
        String key = keyOf(stored);
        if (!key.isEmpty()) {
            currents.remove(key);
            getPreferences().edit().remove(DEVICE_PREFIX + key).remove(CURRENT_PREFIX + key).apply();
        }
    }

    /**
     * The editable copy of a stored device: the same object on every call until dropCurrent, made
     * from the device the first time. Null when the device is not stored.
     */
    public Product getDeviceCache(Product product) {
        Product stored = getDevice(product);
        if (stored == null) {
            return null;
        }
        Product cache = caches.get(stored);
        if (cache == null) {
            cache = stored.clone();
            caches.put(stored, cache);
        }
        return cache;
    }

    /** Keeps a copy of the product (a cache) whose changes still wait to be written to the device. */
    public void saveCurrent(Product product) {
        String key = keyOf(product);
        if (key.isEmpty()) {
            return;
        }
        currents.put(key, product.clone());
        JSONObject json = new JSONObject();
        product.jsonEncode(json);
        getPreferences().edit().putString(CURRENT_PREFIX + key, json.toString()).apply();
    }

    /** The pending copy saved by saveCurrent for this device, or null. */
    public Product getLastDevice(Product product) {
        String key = keyOf(product);
        return key.isEmpty() ? null : currents.get(key);
    }

    /**
     * Forgets the pending copy of this device (its changes were written, or given up) and its
     * editable copy: the next getDeviceCache starts again from the device.
     */
    public void dropCurrent(Product product) {
        Product stored = getDevice(product);
        if (stored != null) {
            caches.remove(stored);
        }
        String key = keyOf(product);
        if (key.isEmpty()) {
            return;
        }
        currents.remove(key);
        getPreferences().edit().remove(CURRENT_PREFIX + key).apply();
    }

    /**
     * A new product of that manufacturer type with the data blocks of its kind, or null for a type
     * the app does not know. 253 is an IPX module (ipx type 0 until set), the controllers with
     * programs are LRPC_EU.
     */
    public Product createProductWithManufacturerType(int type) {
        return createProductWithManufacturerType(type, 0);
    }

    public Product createProductWithManufacturerType(int type, int ipxType) {
        if (Product.getPlatformType(type).isEmpty()) {
            return null;
        }
        Product product;
        if (type == 253) {
            product = new IPX();
            product.ipxData.setmIpxType(ipxType);
        } else if (Product.isPoolProgrammingProduct(type)) {
            product = new LRPC_EU(type);
        } else {
            product = new Product();
        }
        product.manufacturerData.mType = type;
        addDataBlocks(product, type);
        return product;
    }

    /** The blocks that tell the kind of a product (the is...Product() checks test them for null). */
    private static void addDataBlocks(Product product, int type) {
        if ((Product.isPoolSensorProduct(type) || Product.isPressureAnalyzer(type)) && product.inputsData == null) {
            product.inputsData = new InputsData();
        }
        if (Product.isRelayProduct(type)) {
            product.relayInventory = new RelayInventory();
            product.relayScanStatusData = new RelayScanStatusData();
        }
        if (Product.isLoRaWANProduct(type)) {
            product.loRaWANData = new LoRaWANData();
        }
        switch (type) {
            // watering: the garden's watering types and the other irrigation controllers
            case 18: case 26: case 34: case 38: case 46: case 116: case 124: case 162:
            case 214: case 222: case 226: case 230: case 238: case 242: case 250:
                product.irrigationData = new IrrigationData();
                product.irrigationStatusData = new IrrigationStatusData();
                break;
            // lighting
            case 66: case 67: case 71: case 79:
                product.lightingData = new LightingData();
                product.lightingStatusData = new LightingStatusData();
                break;
            // agricultural
            case 98: case 102: case 110:
                product.agriculturalData = new AgriculturalData();
                product.agriculturalStatusData = new AgriculturalStatusData();
                break;
            default:
                break;
        }
    }

    /** A product of the right kind rebuilt from its local form (Product.jsonEncode). */
    public Product initFromJSON(JSONObject json) {
        ManufacturerData manufacturerData = new ManufacturerData();
        manufacturerData.jsonDecode(json);
        Product product = createProductWithManufacturerType(manufacturerData.getType());
        if (product == null) {
            product = new Product();
        }
        product.jsonDecode(json);
        return product;
    }

    //endregion

    //region Nearby Bluetooth devices

    public ArrayList<Product> getNearbyBluetoothDevicesList() {
        return nearbyBluetoothDevicesList;
    }

    /** The entry of the nearby list that is this device, or null. */
    public Product getNearbyBluetoothDevice(Product product) {
        return product == null ? null : find(nearbyBluetoothDevicesList, product);
    }

    /** Adds the product, or puts it in the place of the entry of the same device. */
    public void addProductToBluetoothNearbyDevicesList(Product product) {
        if (product == null) {
            return;
        }
        synchronized (nearbyBluetoothDevicesList) {
            Product present = find(nearbyBluetoothDevicesList, product);
            if (present == null) {
                nearbyBluetoothDevicesList.add(product);
            } else if (present != product) {
                nearbyBluetoothDevicesList.set(nearbyBluetoothDevicesList.indexOf(present), product);
            }
        }
    }

    //endregion

    //region Pools and gardens

    public ArrayList<ConnectedPool> getConnectedPoolsList() {
        return connectedPoolsList;
    }

    /** The pool with that remote identifier ("" finds a pool not yet created on the cloud). */
    public ConnectedPool getConnectedPool(String remoteIdentifier) {
        if (remoteIdentifier == null) {
            return null;
        }
        for (ConnectedPool pool : connectedPoolsList) {
            if (remoteIdentifier.equals(pool.getRemoteIdentifier())) {
                return pool;
            }
        }
        return null;
    }

    /** Adds the pool, in the place of a pool with the same remote identifier if there is one. */
    public void addConnectedPoolToList(ConnectedPool connectedPool) {
        if (connectedPool == null || connectedPoolsList.contains(connectedPool)) {
            return;
        }
        ConnectedPool present = getConnectedPool(connectedPool.getRemoteIdentifier());
        if (present != null && !connectedPool.getRemoteIdentifier().isEmpty()) {
            connectedPoolsList.set(connectedPoolsList.indexOf(present), connectedPool);
        } else {
            connectedPoolsList.add(connectedPool);
        }
    }

    public void saveConnectedPool(ConnectedPool connectedPool) {
        if (connectedPool.getRemoteIdentifier().isEmpty()) {
            return;
        }
        JSONObject json = new JSONObject();
        connectedPool.jsonEncode(json);
        getPreferences().edit().putString(POOL_PREFIX + connectedPool.getRemoteIdentifier(), json.toString()).apply();
    }

    public ConnectedPool initConnectedPoolFromJSON(JSONObject json) {
        ConnectedPool connectedPool = new ConnectedPool();
        connectedPool.jsonDecode(json);
        return connectedPool;
    }

    public ArrayList<ConnectedGarden> getConnectedGardensList() {
        return connectedGardensList;
    }

    public ConnectedGarden getConnectedGarden(String remoteIdentifier) {
        if (remoteIdentifier == null) {
            return null;
        }
        for (ConnectedGarden garden : connectedGardensList) {
            if (remoteIdentifier.equals(garden.getRemoteIdentifier())) {
                return garden;
            }
        }
        return null;
    }

    public void addConnectedGardenToList(ConnectedGarden connectedGarden) {
        if (connectedGarden == null || connectedGardensList.contains(connectedGarden)) {
            return;
        }
        ConnectedGarden present = getConnectedGarden(connectedGarden.getRemoteIdentifier());
        if (present != null && !connectedGarden.getRemoteIdentifier().isEmpty()) {
            connectedGardensList.set(connectedGardensList.indexOf(present), connectedGarden);
        } else {
            connectedGardensList.add(connectedGarden);
        }
    }

    public void saveConnectedGarden(ConnectedGarden connectedGarden) {
        if (connectedGarden.getRemoteIdentifier().isEmpty()) {
            return;
        }
        JSONObject json = new JSONObject();
        connectedGarden.jsonEncode(json);
        getPreferences().edit().putString(GARDEN_PREFIX + connectedGarden.getRemoteIdentifier(), json.toString()).apply();
    }

    public ConnectedGarden initConnectedGardenFromJSON(JSONObject json) {
        ConnectedGarden connectedGarden = new ConnectedGarden();
        connectedGarden.jsonDecode(json);
        return connectedGarden;
    }

    //endregion

    //region Cloud data

    /** The data-usage condition of the cloud: "version" and "text" (HTML); {} until fetched. */
    public JSONObject getDataUsageCondition() {
        return dataUsageCondition;
    }

    public void setDataUsageCondition(JSONObject dataUsageCondition) {
        this.dataUsageCondition = dataUsageCondition != null ? dataUsageCondition : new JSONObject();
    }

    /** The temperature schedule presets of the cloud, each with its "id"; empty until fetched. */
    public ArrayList<JSONObject> getTemperatureSchedulePresets() {
        return temperatureSchedulePresets;
    }

    public void setTemperatureSchedulePresets(ArrayList<JSONObject> temperatureSchedulePresets) {
        this.temperatureSchedulePresets = temperatureSchedulePresets != null ? temperatureSchedulePresets : new ArrayList<>();
    }

    //endregion

    //region CSV exports (files/csv, shared through the app's FileProvider)

    public static void saveCSVFile(String inputId, String csvText) {
        File folder = new File(App.getInstance().getFilesDir(), CSV_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e("DataManager", "no folder " + folder);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, csvFileName(inputId)))) {
            out.write(csvText.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("DataManager", "CSV not written: " + e.getMessage());
        }
    }

    /** The CSV file saved for that input, or null when there is none. */
    public static File loadCSVFile(String inputId) {
        File file = new File(new File(App.getInstance().getFilesDir(), CSV_FOLDER), csvFileName(inputId));
        return file.isFile() ? file : null;
    }

    private static String csvFileName(String inputId) {
        return inputId.replaceAll("[^A-Za-z0-9_-]", "_") + ".csv";
    }

    //endregion

    /** Same device: the same object, the same serial number, or (without serials) the same BLE address. */
    private static Product find(ArrayList<Product> list, Product product) {
        String sn = product.manufacturerData.getSN();
        String address = product.manufacturerData.getBleAddress();
        synchronized (list) {
            for (Product entry : list) {
                if (entry == product) {
                    return entry;
                }
            }
            for (Product entry : list) {
                String entrySN = entry.manufacturerData.getSN();
                if (!sn.isEmpty() && !entrySN.isEmpty()) {
                    if (sn.equals(entrySN)) {
                        return entry;
                    }
                } else if (!address.isEmpty() && address.equalsIgnoreCase(entry.manufacturerData.getBleAddress())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Key of a device in the saved forms: its serial number, else its BLE address, else "". */
    private static String keyOf(Product product) {
        if (product == null) {
            return "";
        }
        String sn = product.manufacturerData.getSN();
        if (!sn.isEmpty()) {
            return sn;
        }
        String address = product.manufacturerData.getBleAddress();
        return address.isEmpty() ? "" : address.toUpperCase(Locale.ROOT);
    }

    private SharedPreferences getPreferences() {
        return app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Reads back the devices, then the pending copies, pools and gardens (these refer to devices). */
    private void load() {
        if (app == null) {
            return;
        }
        Map<String, ?> saved = getPreferences().getAll();
        String[] prefixes = {DEVICE_PREFIX, CURRENT_PREFIX, POOL_PREFIX, GARDEN_PREFIX};
        for (String prefix : prefixes) {
            for (Map.Entry<String, ?> entry : saved.entrySet()) {
                if (!entry.getKey().startsWith(prefix) || !(entry.getValue() instanceof String)) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject((String) entry.getValue());
                    switch (prefix) {
                        case DEVICE_PREFIX:
                            addProductToDevicesList(initFromJSON(json));
                            break;
                        case CURRENT_PREFIX:
                            currents.put(entry.getKey().substring(prefix.length()), initFromJSON(json));
                            break;
                        case POOL_PREFIX:
                            addConnectedPoolToList(initConnectedPoolFromJSON(json));
                            break;
                        default:
                            addConnectedGardenToList(initConnectedGardenFromJSON(json));
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("DataManager", "unreadable " + entry.getKey());
                }
            }
        }
    }
}
