/*
 * Sends configuration writes for one product to a robot over Bluetooth Low Energy and answers
 * every other protocol operation with notifyError. writeConfiguration, setupRead and setupWrite
 * set the inherited mPhase and call sendCommand. sendCommand rebuilds the shared requests array
 * and either runs it on the BleSweelerRobotManager singleton or opens a connection. Results come
 * back through onBluetoothEvent, which re-executes that same requests array on event type 4901
 * while mPhase is non-zero. For that reason requests must not change between sendCommand and the
 * event.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSweelerRobotRequester extends Requester {

    /**
     * Pending BLE requests, each a JSON object with service, characteristic and frame keys.
     * sendCommand and initRequests replace the whole array, and onBluetoothEvent reads it again
     * when event 4901 arrives.
     */
    JSONArray requests = new JSONArray();
    BleUUID bleUUID = new BleUUID(App.getInstance().getClientID());

    public BluetoothSweelerRobotRequester(Product product) {
        super(product);
    }

    @Override
    public void identification() {
        // Operations this requester does not handle call notifyError at once; every other method
        // below whose body is only notifyError behaves the same way.
        notifyError();
    }

    @Override
    public void identificationInstall() {
        notifyError();
    }

    @Override
    public void exitBleInstall(String wiFiSSID, int wiFiPassword) {
        notifyError();
    }

    @Override
    public void exitBleInstall(String wiFiSSID, int wiFiPassword, boolean correction) {
        notifyError();
    }

    @Override
    public void getHotspots() {
        notifyError();
    }

    @Override
    public void wifiConfig(String ssidClient, Hotspot hotspot, String password) {
        notifyError();
    }

    @Override
    public void writeName(String name) {
        notifyError();
    }

    @Override
    public void writeInternetParams(GeneralData generalData, boolean internet) {
        notifyError();
    }

    @Override
    public void inventory() {
        notifyError();
    }

    @Override
    public void readSecurityCode() {
        notifyError();
    }

    @Override
    public void writeSecurityCode(int securityCode) {
        notifyError();
    }

    @Override
    public void readConfiguration() {
        notifyError();
    }

    @Override
    public void writeConfiguration(Product product) {
        // Phase 4 is the only phase for which sendCommand builds frames.
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readState() {
        notifyError();
    }

    @Override
    public void association(CommandeAssociation commandeAssociation) {
        notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociation) {
        notifyError();
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociation) {
        notifyError();
    }

    @Override
    public void testLora(String frequency) {
        notifyError();
    }

    @Override
    public void readSensorValue(int id) {
        notifyError();
    }

    @Override
    public void readSensorsValue() {
        notifyError();
    }

    @Override
    public void resetSensorData(int id) {
        notifyError();
    }

    @Override
    public void ackInputsAlerts() {
        notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void ackOutputsAlerts() {
        notifyError();
    }

    @Override
    public void calibrate(JSONObject reference) {
        notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject channels) {
        notifyError();
    }

    @Override
    public void setupRead() {
        // For phase 31 sendCommand builds no frames, so requests ends up empty and an empty array
        // is executed, or a connection is opened instead.
        mPhase = 31;
        sendCommand();
    }

    @Override
    public void setupWrite() {
        // As with setupRead, phase 36 adds no frames, so only an empty requests array or a connect
        // call results.
        mPhase = 36;
        sendCommand();
    }

    @Override
    public void readNetworkConfiguration() {
        notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void sendManualCommand(JSONObject commands) {
        notifyError();
    }

    @Override
    public void sensorPreFeed(int id, boolean toggleClose) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall() {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP installation) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient installation) {
        notifyError();
    }

    @Override
    public void cellularMaintenance(int subPhase) {
        notifyError();
    }

    @Override
    public void writeLoRaWANConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void writePowerSourceType(Product product) {
        notifyError();
    }

    @Override
    public void changeMode(Boolean automatic) {
        notifyError();
    }

    @Override
    public void postIpxInventory(String ipxInventory, int nbIpx) {
        notifyError();
    }

    @Override
    public void getIpxInventory() {
        notifyError();
    }

    @Override
    public void dissociateIpx(int pos) {
        notifyError();
    }

    @Override
    public void factoryReset() {
        notifyError();
    }

    @Override
    public void maintenanceRead() {
        notifyError();
    }

    /**
     * requests is cleared first, so frames from an earlier command are never sent again. If the
     * manager is not connected, nothing is sent now: connect(product) is called and the frames
     * wait in requests until onBluetoothEvent replays them.
     */
    protected void sendCommand() {
        try {
            requests = new JSONArray();
            if (mPhase == 4) {
                // Each byte[] the frame manager returns for the cached device data becomes one
                // request, and the list keeps that order.
                for (byte[] frameArray : product.getFrameManager().writeSweelerRobotConfiguration(DataManager.getInstance().getDeviceCache(product))) {
                    JSONObject request = new JSONObject();
                    // With %X, 0xE5 becomes E5, so the service is
                    // 0000FFE5-0000-1000-8000-00805F9B34FB, the 16-bit id FFE5 placed in the
                    // standard Bluetooth base UUID. The next line gives characteristic FFE9 the
                    // same way.
                    request.put("service", UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", 0xE5)));
                    request.put("characteristic", UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", 0xE9)));
                    JSONArray frame = new JSONArray();
                    // Bytes are stored one at a time as signed Java values, so 0xF0 is stored as
                    // -16.
                    for (byte b : frameArray) {
                        frame.put(b);
                    }
                    request.put("frame", frame);
                    requests.put(request);
                }
            }
            if (BleSweelerRobotManager.getInstance().isConnected()) {
                BleSweelerRobotManager.getInstance().execRequests(requests);
            } else {
                BleSweelerRobotManager.getInstance().connect(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Events for any other product are ignored. Matching events are reposted to the default
     * EventBus before they are handled, so subscribers see every type, including types not handled
     * below.
     */
    public void onBluetoothEvent(BluetoothEvent btEvent) {
        if (btEvent.product.equals(product)) {
            EventBus.getDefault().post(btEvent);
            Bundle extra = btEvent.body;
            switch (btEvent.type) {
                case 4901:
                    if (extra != null) {
                        // The RSSI falls back to 0 when the bundle lacks blemanager_rssi. A null
                        // bundle leaves the stored value as it was.
                        product.generalData.setRssi(extra.getInt("blemanager_rssi", 0));
                    }
                    // With mPhase at 0 nothing is replayed. Any other phase re-executes the
                    // requests built by the last sendCommand, for example after that call chose
                    // connect(product).
                    if (mPhase != 0) {
                        BleSweelerRobotManager.getInstance().execRequests(requests);
                    }
                    break;
                case 4902:
                    // Turns this event into a ProductEvent with code 6 for the same product.
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 4906:
                    // The connection is ended on the BleManager singleton rather than
                    // BleSweelerRobotManager. The failure is then reported with the body
                    // {"timeout":"timeout"}.
                    BleManager.getInstance().endConnection();
                    JSONObject exception = new JSONObject();
                    try {
                        exception.put("timeout", "timeout");
                    } catch (JSONException e) {
                    }
                    notifyError(exception);
                    break;
            }
        }
    }

    /**
     * Clears the pending frames but leaves mPhase as it is, so a later replay in onBluetoothEvent
     * executes an empty array.
     */
    public void initRequests() {
        requests = new JSONArray();
    }
}
