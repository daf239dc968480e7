package fr.welmevio.connectedpool.com.web;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * The calls to the cloud server. Each sends its request with the user's token (header
 * Authorization), and on the main thread updates what its callers read next (App's user,
 * DataManager's devices, pools and gardens, the objects passed in), posts the events the screens
 * wait for, then runs the success or the failure Runnable (either may be null). An answer with an
 * "err" key is a failure. A 401 of a signed-in user posts UserEvent "session_expired" and a 426
 * "deprecated_application_version" instead of running the failure (their popup tells, not a network one).
 */
public class Networking {

    /** Applies an answer; a JSONException turns the call into a failure. */
    private interface Handler {
        void handle(JSONObject response) throws JSONException;
    }

    private static void send(int requestId, JSONObject body, final Handler handler, final Runnable success, final Runnable failure, String... pathArguments) {
        WebRequest request = WebConstants.createWebRequest(requestId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has("err")) {
                    run(failure);
                    return;
                }
                try {
                    if (handler != null) {
                        handler.handle(response);
                    }
                } catch (JSONException e) {
                    run(failure);
                    return;
                }
                run(success);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                if (status == 401 && !App.getInstance().getUserToken().isEmpty()) {
                    EventBus.getDefault().post(new UserEvent("session_expired"));
                } else if (status == 426) {
                    EventBus.getDefault().post(new UserEvent("deprecated_application_version"));
                } else {
                    run(failure);
                }
            }
        }, pathArguments);
        if (body != null) {
            request.addParams(body);
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        String version = getApplicationVersion();
        if (version != null) {
            headers.put("X-App-Version", version);
        }
        request.addHeaders(headers);
        App.getInstance().addToRequestQueue(request);
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private static String getApplicationVersion() {
        try {
            PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject object(String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json;
    }

    //region User

    /** Signs in: keeps the token and the user in App, then posts UserEvent "login". */
    public static void login(String email, String password, Runnable success, Runnable failure) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException ignored) {
        }
        send(WebConstants.LOGIN, body, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                String token = response.getString("token");
                JSONObject user = response.getJSONObject("user");
                App.getInstance().setUserToken(token);
                App.getInstance().setUserJSON(user);
                EventBus.getDefault().post(new UserEvent("login"));
            }
        }, success, failure);
    }

    /** Ends the session on the server, forgets the token and the user, posts UserEvent "logout". */
    public static void logout() {
        if (!App.getInstance().getUserToken().isEmpty()) {
            send(WebConstants.LOGOUT, null, null, null, null);
        }
        App.getInstance().setUserToken("");
        App.getInstance().setUserJSON(new JSONObject());
        EventBus.getDefault().post(new UserEvent("logout"));
    }

    /** The user (App.getUserJSON) and his modules (DataManager's devices, by platform id). */
    public static void getUserWithHisModules(Runnable success, Runnable failure) {
        send(WebConstants.USER, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                JSONArray modules = response.optJSONArray("modules");
                JSONObject user = new JSONObject(response.toString());
                user.remove("modules");
                App.getInstance().setUserJSON(user);
                if (modules != null) {
                    HashSet<String> ids = new HashSet<>();
                    for (int i = 0; i < modules.length(); i++) {
                        ids.add(modules.getJSONObject(i).getString("id"));
                        updateDevice(modules.getJSONObject(i));
                    }
                    // modules the user no longer has (or another user's) leave the list
                    for (Product product : new ArrayList<>(DataManager.getInstance().getDevicesList())) {
                        String id = product.manufacturerData.getIdIJC();
                        if (!id.isEmpty() && !ids.contains(id)) {
                            DataManager.getInstance().dropProduct(product);
                        }
                    }
                }
            }
        }, success, failure);
    }

    /** The current data-usage condition {version, text}: DataManager.getDataUsageCondition. */
    public static void updateDataUsageCondition(Runnable success, Runnable failure) {
        send(WebConstants.DATA_USAGE_CONDITION, null, new Handler() {
            @Override
            public void handle(JSONObject response) {
                DataManager.getInstance().setDataUsageCondition(response);
            }
        }, success, failure);
    }

    /** Sends {"user": {...}} (e.g. the consent); the answered user replaces App's. */
    public static void updateUser(JSONObject params, Runnable success, Runnable failure) {
        send(WebConstants.USER_UPDATE, params, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                JSONObject user = response.getJSONObject("user");
                App.getInstance().setUserJSON(user);
            }
        }, success, failure);
    }

    /** Registers the device's push token for the signed-in user. */
    public static void sendPushToken(String token, Runnable success, Runnable failure) {
        send(WebConstants.PUSH_TOKEN, object("token", token), null, success, failure);
    }

    //endregion

    //region Modules

    /**
     * The product of DataManager with this cloud module (by platform id, then serial number), or a
     * new one added to the list, updated from the module; null for a type the app does not know.
     */
    private static Product updateDevice(JSONObject module) throws JSONException {
        DataManager dataManager = DataManager.getInstance();
        String id = module.getString("id");
        Product product = dataManager.getDeviceWithPlatformId(id);
        if (product == null && !module.optString("serialNumber").isEmpty()) {
            product = dataManager.getDevice(module.optString("serialNumber"));
        }
        if (product == null) {
            product = dataManager.createProductWithManufacturerType(module.getInt("manufacturerType"));
            if (product == null) {
                return null;
            }
        }
        decodeModule(product, module);
        dataManager.addProductToDevicesList(product);
        dataManager.saveProduct(product);
        return product;
    }

    /** The cloud module onto the product: its own decoding, then the inputs (1-based "index"). */
    private static void decodeModule(Product product, JSONObject module) {
        product.jsonIJCDecode(module);
        JSONArray inputs = module.optJSONArray("inputs");
        if (inputs != null && product.inputsData != null) {
            product.inputsData.jsonIJCDecode(inputs);
        }
        decodePrograms(product, module);
    }

    /** The product as a cloud module: identity, its own cloud form and its inputs. */
    private static JSONObject encodeModule(Product product) throws JSONException {
        JSONObject module = new JSONObject();
        product.jsonIJCEncode(module);
        if (!product.manufacturerData.getIdIJC().isEmpty()) {
            module.put("id", product.manufacturerData.getIdIJC());
        }
        module.put("serialNumber", product.manufacturerData.getSN());
        module.put("manufacturerType", product.manufacturerData.getType());
        module.put("type", Product.getPlatformType(product.manufacturerData.getType()));
        module.put("outputCount", product.manufacturerData.getNbOut());
        module.put("inputCount", product.manufacturerData.getNbIn());
        module.put("firmwareVersion", product.manufacturerData.getVSoftString());
        module.put("clientCode", product.manufacturerData.getClientCode());
        if (product.inputsData != null) {
            module.put("inputs", product.inputsData.jsonIJCEncode(product.manufacturerData.getNbIn(), product.manufacturerData.getNbOut()));
        }
        return module;
    }

    /**
     * Registers the module on the user's account (a module the server knows, by id or serial
     * number, is attached again); the product gets its platform id.
     */
    public static void addModuleToUser(final Product product, Runnable success, Runnable failure) {
        JSONObject module;
        try {
            module = encodeModule(product);
        } catch (JSONException e) {
            run(failure);
            return;
        }
        send(WebConstants.MODULE_ADD, module, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                product.manufacturerData.setIdIJC(response.getString("id"));
                decodeModule(product, response);
                DataManager.getInstance().addProductToDevicesList(product);
                DataManager.getInstance().saveProduct(product);
            }
        }, success, failure);
    }

    public static void addModuleToUser(Product product) {
        addModuleToUser(product, null, null);
    }

    /** Reads one module again (outputs, inputs) into the product. */
    public static void getModule(final Product product, Runnable success, Runnable failure) {
        send(WebConstants.MODULE, null, new Handler() {
            @Override
            public void handle(JSONObject response) {
                decodeModule(product, response);
            }
        }, success, failure, product.manufacturerData.getIdIJC());
    }

    /** Sends the module's configuration (outputs, inputs); the copy gets the server's updatedAt. */
    public static void updateIJCModule(final Product product, Runnable success, Runnable failure) {
        JSONObject module;
        try {
            module = encodeModule(product);
        } catch (JSONException e) {
            run(failure);
            return;
        }
        send(WebConstants.MODULE_UPDATE, module, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                decodeModule(product, response);
                product.generalData.setUpdatedAt(response.getString("updatedAt"));
            }
        }, success, failure, product.manufacturerData.getIdIJC());
    }

    public static void updateIJCModule(Product product) {
        updateIJCModule(product, null, null);
    }

    /**
     * Sends the module's programs; the copy gets the server's programmingUpdatedAt and the ids of
     * its programs.
     */
    public static void updateIJCPrograms(final Product product, Runnable success, Runnable failure) {
        JSONObject programs = new JSONObject();
        try {
            encodePrograms(product, programs);
        } catch (JSONException e) {
            run(failure);
            return;
        }
        send(WebConstants.MODULE_PROGRAMS, programs, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                product.generalData.setProgrammingUpdatedAt(response.getString("programmingUpdatedAt"));
                decodePrograms(product, response);
            }
        }, success, failure, product.manufacturerData.getIdIJC());
    }

    public static void updateIJCPrograms(Product product) {
        updateIJCPrograms(product, null, null);
    }

    /** "programs": pool programs, lighting lines or agricultural programs; "irrigation": watering. */
    private static void encodePrograms(Product product, JSONObject json) throws JSONException {
        if (product.poolProgramming != null) {
            json.put("programs", product.poolProgramming.jsonIJCEncode());
        } else if (product.lightingData != null) {
            json.put("programs", product.lightingData.jsonEncode());
        } else if (product.agriculturalData != null) {
            json.put("programs", product.agriculturalData.jsonEncode());
        } else {
            json.put("programs", new JSONArray());
        }
        if (product.irrigationData != null) {
            json.put("irrigation", product.irrigationData.jsonEncode());
        }
    }

    private static void decodePrograms(Product product, JSONObject json) {
        JSONArray programs = json.optJSONArray("programs");
        if (programs != null) {
            if (product.poolProgramming != null) {
                product.poolProgramming.jsonIJCDecode(programs);
            } else if (product.lightingData != null) {
                product.lightingData.jsonDecode(programs);
            } else if (product.agriculturalData != null) {
                product.agriculturalData.jsonDecode(programs);
            }
        }
        JSONObject irrigation = json.optJSONObject("irrigation");
        if (irrigation != null && product.irrigationData != null) {
            product.irrigationData.jsonDecode(irrigation);
        }
    }

    /** Tells the server the module's configuration is now on the device. */
    public static void IJCReportModuleDatasSent(final Product product, Runnable success, Runnable failure) {
        send(WebConstants.MODULE_SENT, null, new Handler() {
            @Override
            public void handle(JSONObject response) {
                product.generalData.jsonIJCDecode(response);
            }
        }, success, failure, product.manufacturerData.getIdIJC());
    }

    public static void IJCReportModuleDatasSent(Product product) {
        IJCReportModuleDatasSent(product, null, null);
    }

    /** Tells the server the module's programs are now on the device. */
    public static void IJCReportProgramsDatasSent(final Product product, Runnable success, Runnable failure) {
        send(WebConstants.MODULE_PROGRAMS_SENT, null, new Handler() {
            @Override
            public void handle(JSONObject response) {
                product.generalData.jsonIJCDecode(response);
            }
        }, success, failure, product.manufacturerData.getIdIJC());
    }

    public static void IJCReportProgramsDatasSent(Product product) {
        IJCReportProgramsDatasSent(product, null, null);
    }

    /** Deletes the module from the user's account; with dropLocally it also leaves DataManager. */
    public static void removeProduct(final Product product, final boolean dropLocally, Runnable success) {
        send(WebConstants.MODULE_REMOVE, null, new Handler() {
            @Override
            public void handle(JSONObject response) {
                if (dropLocally) {
                    DataManager.getInstance().dropProduct(product);
                    DataManager.getInstance().dropCurrent(product);
                }
            }
        }, success, null, product.manufacturerData.getIdIJC());
    }

    /** Links modules {"modules": [platform ids]} to a sensor input. */
    public static void addLinkedModules(Input input, JSONObject modules, Runnable success, Runnable failure) {
        send(WebConstants.INPUT_LINK_MODULES, modules, null, success, failure, input.getId());
    }

    /** Unlinks modules {"modules": [platform ids]} from a sensor input. */
    public static void removeLinkedModules(Input input, JSONObject modules, Runnable success, Runnable failure) {
        send(WebConstants.INPUT_UNLINK_MODULES, modules, null, success, failure, input.getId());
    }

    /**
     * The installation guide of a product type, put in the public field installationGuideURL of the
     * activity (the screens that show a guide each declare it).
     */
    public static void getInstallationGuideURL(final Activity activity, int manufacturerType, Runnable success, Runnable failure) {
        send(WebConstants.INSTALLATION_GUIDE, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                String url = response.getString("url");
                try {
                    activity.getClass().getField("installationGuideURL").set(activity, url);
                } catch (ReflectiveOperationException e) {
                    throw new JSONException("no installationGuideURL on " + activity.getClass().getName());
                }
            }
        }, success, failure, String.valueOf(manufacturerType));
    }

    /** The temperature schedule presets: DataManager.getTemperatureSchedulePresets. */
    public static void getTemperatureSchedulesPresets(Runnable success, Runnable failure) {
        send(WebConstants.TEMPERATURE_PRESETS, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                JSONArray presets = response.getJSONArray("presets");
                ArrayList<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < presets.length(); i++) {
                    list.add(presets.getJSONObject(i));
                }
                DataManager.getInstance().setTemperatureSchedulePresets(list);
            }
        }, success, failure);
    }

    //endregion

    //region Pools and gardens

    /**
     * Updates DataManager's pools in place from the cloud list; pools no longer listed leave (a
     * pool still being created, without remote identifier, stays).
     */
    private static void updatePools(JSONArray pools) throws JSONException {
        DataManager dataManager = DataManager.getInstance();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < pools.length(); i++) {
            JSONObject json = pools.getJSONObject(i);
            ConnectedPool pool = dataManager.getConnectedPool(json.getString("id"));
            if (pool == null) {
                pool = new ConnectedPool();
            }
            updatePool(pool, json);
            ids.add(pool.getRemoteIdentifier());
        }
        for (ConnectedPool pool : new ArrayList<>(dataManager.getConnectedPoolsList())) {
            if (!pool.getRemoteIdentifier().isEmpty() && !ids.contains(pool.getRemoteIdentifier())) {
                dataManager.getConnectedPoolsList().remove(pool);
            }
        }
    }

    private static void updatePool(ConnectedPool pool, JSONObject json) {
        pool.jsonIJCDecode(json);
        DataManager.getInstance().addConnectedPoolToList(pool);
        DataManager.getInstance().saveConnectedPool(pool);
    }

    private static void updateGarden(ConnectedGarden garden, JSONObject json) {
        garden.jsonIJCDecode(json);
        DataManager.getInstance().addConnectedGardenToList(garden);
        DataManager.getInstance().saveConnectedGarden(garden);
    }

    private static void updateDevices(JSONArray modules) throws JSONException {
        if (modules != null) {
            for (int i = 0; i < modules.length(); i++) {
                updateDevice(modules.getJSONObject(i));
            }
        }
    }

    /** The user's pools: DataManager.getConnectedPoolsList. */
    public static void getConnectedPools(Runnable success, Runnable failure) {
        send(WebConstants.POOLS, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                updatePools(response.getJSONArray("pools"));
            }
        }, success, failure);
    }

    /** The user's gardens and, first, the pools they hold: DataManager's lists. */
    public static void getConnectedGardens(Runnable success, Runnable failure) {
        send(WebConstants.GARDENS, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                updatePools(response.getJSONArray("pools"));
                DataManager dataManager = DataManager.getInstance();
                JSONArray gardens = response.getJSONArray("gardens");
                HashSet<String> ids = new HashSet<>();
                for (int i = 0; i < gardens.length(); i++) {
                    JSONObject json = gardens.getJSONObject(i);
                    ConnectedGarden garden = dataManager.getConnectedGarden(json.getString("id"));
                    if (garden == null) {
                        garden = new ConnectedGarden();
                    }
                    updateGarden(garden, json);
                    ids.add(garden.getRemoteIdentifier());
                }
                for (ConnectedGarden garden : new ArrayList<>(dataManager.getConnectedGardensList())) {
                    if (!garden.getRemoteIdentifier().isEmpty() && !ids.contains(garden.getRemoteIdentifier())) {
                        dataManager.getConnectedGardensList().remove(garden);
                    }
                }
            }
        }, success, failure);
    }

    /**
     * The pool, its modules' states and its water-chemistry correction protocol; then posts
     * ConnectedPoolEvent(pool, 2), on which the screens redraw.
     */
    public static void getConnectedPoolStatus(final ConnectedPool pool, Runnable success, Runnable failure) {
        send(WebConstants.POOL_STATUS, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                updateDevices(response.optJSONArray("modules"));
                updatePool(pool, response.getJSONObject("pool"));
                pool.setWaterChemistryCorrectionProtocol(response.optJSONObject("waterChemistryCorrectionProtocol"));
                pool.setWaterState(response.optJSONObject("waterState"));
                pool.setProtocolDelayDate(response.isNull("protocolDelayDate") ? "" : response.optString("protocolDelayDate", ""));
                EventBus.getDefault().post(new ConnectedPoolEvent(pool, 2));
            }
        }, success, failure, pool.getRemoteIdentifier());
    }

    /** The garden and its modules' states. */
    public static void getConnectedGardenStatus(final ConnectedGarden garden, Runnable success, Runnable failure) {
        send(WebConstants.GARDEN_STATUS, null, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                updateDevices(response.optJSONArray("modules"));
                updateGarden(garden, response.getJSONObject("garden"));
            }
        }, success, failure, garden.getRemoteIdentifier());
    }

    /** Creates the pool on the user's account; the pool gets its remoteIdentifier. */
    public static void addConnectedPoolToUser(final ConnectedPool pool, Runnable success, Runnable failure) {
        JSONObject json = new JSONObject();
        pool.jsonIJCEncode(json);
        send(WebConstants.POOL_CREATE, json, new Handler() {
            @Override
            public void handle(JSONObject response) {
                updatePool(pool, response);
            }
        }, success, failure);
    }

    /** Creates the garden on the user's account; the garden gets its remoteIdentifier. */
    public static void addConnectedGardenToUser(final ConnectedGarden garden, Runnable success, Runnable failure) {
        JSONObject json = new JSONObject();
        garden.jsonIJCEncode(json);
        send(WebConstants.GARDEN_CREATE, json, new Handler() {
            @Override
            public void handle(JSONObject response) {
                updateGarden(garden, response);
            }
        }, success, failure);
    }

    /** Sends the pool's settings; posts ConnectedPoolEvent(pool, 2). */
    public static void updateConnectedPool(final ConnectedPool pool, Runnable success, Runnable failure) {
        JSONObject json = new JSONObject();
        pool.jsonIJCEncode(json);
        send(WebConstants.POOL_UPDATE, json, new Handler() {
            @Override
            public void handle(JSONObject response) {
                updatePool(pool, response);
                EventBus.getDefault().post(new ConnectedPoolEvent(pool, 2));
            }
        }, success, failure, pool.getRemoteIdentifier());
    }

    /** Puts the pool in the garden. */
    public static void addConnectedPoolToConnectedGarden(ConnectedPool pool, final ConnectedGarden garden, Runnable success, Runnable failure) {
        send(WebConstants.GARDEN_ADD_POOL, object("id", pool.getRemoteIdentifier()), new Handler() {
            @Override
            public void handle(JSONObject response) {
                updateGarden(garden, response);
            }
        }, success, failure, garden.getRemoteIdentifier());
    }

    /** Puts the module in the pool; the pool then lists the product. */
    public static void addModuleToPool(final Product product, final ConnectedPool pool, Runnable success, Runnable failure) {
        send(WebConstants.POOL_ADD_MODULE, object("id", product.manufacturerData.getIdIJC()), new Handler() {
            @Override
            public void handle(JSONObject response) {
                pool.addDevice(product);
                updatePool(pool, response);
            }
        }, success, failure, pool.getRemoteIdentifier());
    }

    /** Takes the module out of the pool on the server (the caller updates the pool). */
    public static void removeModuleFromPool(Product product, ConnectedPool pool, Runnable success, Runnable failure) {
        send(WebConstants.POOL_REMOVE_MODULE, null, null, success, failure, pool.getRemoteIdentifier(), product.manufacturerData.getIdIJC());
    }

    /** Puts the module in the garden; the garden then lists the product. */
    public static void addModuleToGarden(final Product product, final ConnectedGarden garden, Runnable success, Runnable failure) {
        send(WebConstants.GARDEN_ADD_MODULE, object("id", product.manufacturerData.getIdIJC()), new Handler() {
            @Override
            public void handle(JSONObject response) {
                DataManager.getInstance().addProductToDevicesList(product);
                updateGarden(garden, response);
            }
        }, success, failure, garden.getRemoteIdentifier());
    }

    /** Takes the module out of the garden on the server (the caller updates the garden). */
    public static void removeModuleFromGarden(Product product, ConnectedGarden garden, Runnable success, Runnable failure) {
        send(WebConstants.GARDEN_REMOVE_MODULE, null, null, success, failure, garden.getRemoteIdentifier(), product.manufacturerData.getIdIJC());
    }

    /** Sends the pool's photo (JPEG); the pool gets the photo's address. Any thread. */
    public static void sendConnectedPoolCustomPhoto(final ConnectedPool pool, Bitmap bitmap, Runnable success, Runnable failure) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        JSONObject body = new JSONObject();
        try {
            body.put("contentType", "image/jpeg");
            body.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException ignored) {
        }
        send(WebConstants.POOL_PHOTO_SEND, body, new Handler() {
            @Override
            public void handle(JSONObject response) throws JSONException {
                pool.setCustomPhotoUrl(response.getString("customPhoto"));
                DataManager.getInstance().saveConnectedPool(pool);
                EventBus.getDefault().post(new ConnectedPoolEvent(pool, 2));
            }
        }, success, failure, pool.getRemoteIdentifier());
    }

    /** Deletes the pool's photo. */
    public static void deleteConnectedPoolCustomPhoto(final ConnectedPool pool, Runnable success, Runnable failure) {
        send(WebConstants.POOL_PHOTO_DELETE, null, new Handler() {
            @Override
            public void handle(JSONObject response) {
                pool.setCustomPhotoUrl(null);
                DataManager.getInstance().saveConnectedPool(pool);
                EventBus.getDefault().post(new ConnectedPoolEvent(pool, 2));
            }
        }, success, failure, pool.getRemoteIdentifier());
    }

    //endregion

    //region Water-chemistry correction protocol: params {"id": pool id[, "date"]}; the caller then reads the pool status

    public static void cancelCurrentWaterChemistryCorrectionProtocol(JSONObject params, Runnable success, Runnable failure) {
        send(WebConstants.PROTOCOL_CANCEL, params, null, success, failure, params.optString("id"));
    }

    public static void restartWaterChemistryCorrectionProtocolTriggering(JSONObject params, Runnable success, Runnable failure) {
        send(WebConstants.PROTOCOL_RESTART_TRIGGERING, params, null, success, failure, params.optString("id"));
    }

    public static void executeNextWaterChemistryCorrectionProtocolStep(JSONObject params, Runnable success, Runnable failure) {
        send(WebConstants.PROTOCOL_NEXT_STEP, params, null, success, failure, params.optString("id"));
    }

    /** Pauses the protocol until params "date". */
    public static void preventWaterChemistryCorrectionProtocolTriggering(JSONObject params, Runnable success, Runnable failure) {
        send(WebConstants.PROTOCOL_PREVENT_TRIGGERING, params, null, success, failure, params.optString("id"));
    }

    //endregion
}
