/*
 * Runs each product operation over Bluetooth LE as one connection. The operation's frames are
 * queued, sent once the link is up, and each answer is applied to the product by its FrameManager
 * before the matching ProductEvent is posted. Most operations put an authentication frame first.
 * The install identification instead stops after identification until the screen has stored the
 * key, then connects again with authentication alone. Write operations keep the edited copy in
 * cache until the write is acknowledged.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requester over Bluetooth LE (BleManager, frames of the product's FrameManager). Each operation
 * opens the link, authenticates with the product's Bluetooth key, sends its frames and posts the
 * ProductEvent its callers wait for: 3 identified, 4 read done, 6 written (or calibrated), 11 internet params
 * written, 12 factory reset done, 14 Bluetooth key (install identification), 1 on any failure.
 * The phase is the command of the operation's last frame (BLE_PHASE_IDENTIFICATION_INSTALL for
 * the install identification). The operations the Bluetooth link does not carry are the robot
 * requester's: they answer ProductEvent 1.
 */
public class BluetoothRequester extends BluetoothSweelerRobotRequester {

    /* Phase of the install identification: identification, key asked (event 14), authentication */
    static final int BLE_PHASE_IDENTIFICATION_INSTALL = 0x100;

    /**
     * Frames of the current operation, sent on the next connection and then cleared. start
     * replaces the list, so a new operation drops any unsent frames of the previous one.
     */
    private ArrayList<byte[]> frames = new ArrayList<>();
    /**
     * Edited copy being written, copied into product once the write is acknowledged.
     */
    private Product cache = null;
    /**
     * Set while ProductEvent 14 is pending, so that only the first bluetoothKeyHasBeenHandled call
     * restarts the install.
     */
    private boolean waitingForKey = false;

    public BluetoothRequester(Product product) {
        super(product);
    }

    // region Link

    private void start(int phase, byte[]... operationFrames) {
        // The frames and the phase are set before connect, because the answers are interpreted
        // against mPhase.
        frames = new ArrayList<>(Arrays.asList(operationFrames));
        mPhase = phase;
        BleManager.getInstance().connect(this, product);
    }

    /** Authentication first, then the frames of the operation. */
    private void startAuthenticated(byte[]... operationFrames) {
        // For readConfiguration the array becomes [authentication, readConfiguration, readState],
        // and the phase is the command of the readState frame, which is the step that posts the
        // final event.
        byte[][] all = new byte[operationFrames.length + 1][];
        all[0] = product.getFrameManager().authentication();
        System.arraycopy(operationFrames, 0, all, 1, operationFrames.length);
        start(FrameManager.command(all[all.length - 1]), all);
    }

    public void onBleConnected() {
        for (byte[] frame : frames) {
            BleManager.getInstance().send(this, frame);
        }
        // Clearing the list keeps a second connection callback from sending the same frames again.
        frames.clear();
    }

    public void onBleFailure() {
        JSONObject detail = new JSONObject();
        try {
            // The event body then holds "phase" and "timeout" as text, through
            // Requester.notifyError.
            detail.put("timeout", "timeout");
        } catch (JSONException ignored) {
        }
        notifyError(detail);
    }

    public void onBleAnswer(byte[] answer) {
        FrameManager frameManager = product.getFrameManager();
        JSONObject payload = FrameManager.payload(answer);
        int command = FrameManager.command(answer);
        if (command == FrameManager.ERROR) {
            // An error answer ends the link and reports failure, and the keys of its payload go
            // into the event body.
            BleManager.getInstance().endConnection();
            notifyError(payload);
            return;
        }
        // Any answer other than an error marks the product online, even one that falls to the
        // default branch.
        product.communicationData.setOnline();
        switch (command) {
            case FrameManager.IDENTIFICATION: {
                int key = frameManager.applyIdentification(payload);
                // Phase IDENTIFICATION ends the operation with event 3. Any other phase, such as
                // the install phase, posts the key from the identification in event 14 and then
                // waits for bluetoothKeyHasBeenHandled.
                if (mPhase == FrameManager.IDENTIFICATION) {
                    post(3, null);
                } else {
                    // Install: the screen asks the key, stores it and calls bluetoothKeyHasBeenHandled.
                    waitingForKey = true;
                    Bundle body = new Bundle();
                    body.putInt("key", key);
                    post(14, body);
                }
                break;
            }
            case FrameManager.AUTHENTICATION:
                // Only the install's second connection, which sends authentication alone, ends at
                // this answer. In other operations the authentication is followed by frames whose
                // answers post the event.
                if (mPhase == BLE_PHASE_IDENTIFICATION_INSTALL) {
                    post(3, null);
                }
                break;
            case FrameManager.READ_CONFIGURATION:
                // No event is posted here, because readConfiguration also sends a readState frame
                // whose answer posts event 4.
                frameManager.applyConfiguration(payload);
                break;
            case FrameManager.READ_STATE:
                frameManager.applyState(payload);
                DataManager.getInstance().saveProduct(product);
                post(4, null);
                break;
            case FrameManager.READ_VALUES:
                frameManager.applyState(payload);
                // The values are applied but, unlike READ_STATE, the product is not saved.
                SoundPlayer.getInstance().playSound(true);
                post(4, null);
                break;
            case FrameManager.PRE_FEED: {
                Bundle body = new Bundle();
                body.putBoolean("sensorPreFeedStarted", payload.optBoolean("started"));
                body.putInt("sensorPreFeedDelay", payload.optInt("delay"));
                post(4, body);
                break;
            }
            case FrameManager.SETUP_READ:
                frameManager.applyConfiguration(payload);
                DataManager.getInstance().saveProduct(product);
                post(4, null);
                break;
            case FrameManager.MAINTENANCE_READ:
                // Identification, configuration and state all come from one maintenance answer,
                // and the product is not saved.
                frameManager.applyIdentification(payload);
                frameManager.applyConfiguration(payload);
                frameManager.applyState(payload);
                post(4, null);
                break;
            case FrameManager.WRITE_CONFIGURATION:
            case FrameManager.SETUP_WRITE:
                // The copy is made before the event, so listeners already see the written values
                // in product.
                copyCacheToProduct();
                SoundPlayer.getInstance().playSound(true);
                post(6, null);
                break;
            case FrameManager.FACTORY_RESET:
                post(12, null);
                break;
            case FrameManager.CALIBRATION:
                post(6, null);
                break;
            case FrameManager.ASSOCIATION: {
                Bundle body = new Bundle();
                body.putBoolean("paired", payload.optBoolean("paired"));
                post(4, body);
                break;
            }
            case FrameManager.DISSOCIATION:
                // The dissociation answer carries the new inventory, which is saved before event
                // 6.
                frameManager.applyInventory(payload);
                DataManager.getInstance().saveProduct(product);
                post(6, null);
                break;
            case FrameManager.IPX_POST:
            case FrameManager.IPX_DISSOCIATION:
                post(6, null);
                break;
            case FrameManager.IPX_GET:
                frameManager.applyIpxInventory(payload);
                post(4, null);
                break;
            case FrameManager.INTERNET:
                // The answer, not the request, sets the server flag and address: "web" true gives
                // 1, and false or missing gives 0.
                product.generalData.setWebSrv(payload.optBoolean("web") ? 1 : 0);
                product.generalData.setWebURL(payload.optString("url"));
                DataManager.getInstance().saveProduct(product);
                post(11, null);
                break;
            default:
                // An unexpected command is reported as a failure with no detail, as event 1.
                notifyError();
                break;
        }
    }

    @Override
    public void bluetoothKeyHasBeenHandled() {
        if (waitingForKey) {
            waitingForKey = false;
            // This second connection sends only the authentication frame, built from the product's
            // key; its answer posts event 3.
            start(BLE_PHASE_IDENTIFICATION_INSTALL, product.getFrameManager().authentication());
        }
    }

    private void post(int type, Bundle body) {
        EventBus.getDefault().post(new ProductEvent(product, type, body));
    }

    /** The written copy becomes the product: name, outputs, inputs and programs. */
    private void copyCacheToProduct() {
        // There is nothing to copy when no write ran, or when setupWrite fell back to the product
        // itself.
        if (cache == null || cache == product) {
            return;
        }
        cache.copyFieldsTo(product);
        // Inputs and pool programs are copied only when both sides have them.
        if (cache.inputsData != null && product.inputsData != null) {
            cache.inputsData.copyFieldsTo(product.inputsData);
        }
        if (cache.poolProgramming != null && product.poolProgramming != null) {
            cache.poolProgramming.copyFieldsTo(product.poolProgramming);
        }
        DataManager.getInstance().saveProduct(product);
    }

    // endregion

    // region CommunicationProtocol

    @Override
    public void identification() {
        startAuthenticated(product.getFrameManager().identification());
    }

    @Override
    public void identificationInstall() {
        start(BLE_PHASE_IDENTIFICATION_INSTALL, product.getFrameManager().identification());
    }

    @Override
    public void readConfiguration() {
        startAuthenticated(product.getFrameManager().readConfiguration(), product.getFrameManager().readState());
    }

    @Override
    public void writeConfiguration(Product cache) {
        this.cache = cache;
        startAuthenticated(product.getFrameManager().writeConfiguration(cache));
    }

    @Override
    public void readState() {
        startAuthenticated(product.getFrameManager().readState());
    }

    @Override
    public void setupRead() {
        startAuthenticated(product.getFrameManager().setupRead());
    }

    @Override
    public void setupWrite() {
        // The stored edit copy of the product is written when there is one; otherwise the
        // product's own values are written.
        cache = DataManager.getInstance().getDeviceCache(product);
        if (cache == null) {
            cache = product;
        }
        startAuthenticated(product.getFrameManager().setupWrite(cache));
    }

    @Override
    public void maintenanceRead() {
        startAuthenticated(product.getFrameManager().maintenanceRead());
    }

    @Override
    public void factoryReset() {
        startAuthenticated(product.getFrameManager().factoryReset());
    }

    @Override
    public void association(CommandeAssociation commandeAssociation) {
        mCommandeAssociationDissociation = commandeAssociation;
        startAuthenticated(product.getFrameManager().association(commandeAssociation));
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociation) {
        mCommandeAssociationDissociation = commandeAssociation;
        // Dissociation sends the same association frame as association(), built from the command
        // it is given.
        startAuthenticated(product.getFrameManager().association(commandeAssociation));
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociation) {
        dissociation(commandeAssociation);
    }

    @Override
    public void readSensorValue(int id) {
        // mCurrentInput records which input was asked for; readSensorsValue leaves it unchanged.
        mCurrentInput = id;
        startAuthenticated(product.getFrameManager().readValues(id));
    }

    @Override
    public void readSensorsValue() {
        startAuthenticated(product.getFrameManager().readValues(-1));
    }

    @Override
    public void sensorPreFeed(int id, boolean toggleClose) {
        mCurrentInput = id;
        startAuthenticated(product.getFrameManager().sensorPreFeed(id, toggleClose));
    }

    @Override
    public void postIpxInventory(String ipxInventory, int nbIpx) {
        startAuthenticated(product.getFrameManager().postIpxInventory(ipxInventory, nbIpx));
    }

    @Override
    public void getIpxInventory() {
        startAuthenticated(product.getFrameManager().getIpxInventory());
    }

    @Override
    public void dissociateIpx(int pos) {
        startAuthenticated(product.getFrameManager().dissociateIpx(pos));
    }

    @Override
    public void writeInternetParams(GeneralData generalData, boolean internet) {
        // The INTERNET answer then updates the product from what the relay returns, not from
        // generalData.
        mInternetChange = true;
        startAuthenticated(product.getFrameManager().writeInternetParams(generalData, internet));
    }

    @Override
    public void calibrate(JSONObject reference) {
        startAuthenticated(product.getFrameManager().calibrate(reference));
    }

    /** The relay's server connection and address, from the edited copy. */
    @Override
    public void writeNetworkConfiguration(Product cache) {
        // The server connection is requested only when the copy's web flag equals 1.
        writeInternetParams(cache.generalData, cache.generalData.getWebSrv() == 1);
    }

    // endregion
}
