package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Base of the requesters: one requester runs one operation on its product (Product creates a new
 * one per call). It keeps the phase of the operation, the queue of requests still to send and the
 * values an operation carries from its start to its answer.
 */
public abstract class Requester implements CommunicationProtocol {

    protected Product product;
    /* Phase de l'opération en cours (0 = aucune) */
    protected int mPhase = 0;
    /* Requêtes en attente, envoyées une par réponse */
    protected ArrayList<Runnable> mURLRequests = new ArrayList<>();
    protected int mCurrentInput = 0;
    protected String mNewName = "";
    protected boolean mInternetChange = false;
    protected boolean mBlacklistOperation = false;
    protected CommandeAssociation mCommandeAssociationDissociation = null;

    public Requester(Product product) {
        this.product = product;
    }

    public int getPhase() {
        return mPhase;
    }

    /**
     * Called once the Bluetooth key asked with ProductEvent 14 has been stored in the product;
     * requesters that wait for it go on with their operation.
     */
    public void bluetoothKeyHasBeenHandled() {
    }

    /**
     * Events of the Bluetooth link of this requester's product, handed over by the BLE managers.
     */
    public void onBluetoothEvent(BluetoothEvent btEvent) {
    }

    /**
     * Same as Product.notifyError: the product goes offline and ProductEvent 1 is posted with the
     * phase that failed.
     */
    protected void notifyError() {
        notifyError(null);
    }

    /**
     * Error with details: each key of detail is added to the event body as text.
     */
    protected void notifyError(JSONObject detail) {
        Bundle args = new Bundle();
        args.putInt("phase", mPhase);
        if (detail != null) {
            Iterator<String> keys = detail.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                args.putString(key, detail.optString(key));
            }
        }
        mURLRequests.clear();
        product.communicationData.setOffLine();
        EventBus.getDefault().post(new ProductEvent(product, 1, args));
    }
}
