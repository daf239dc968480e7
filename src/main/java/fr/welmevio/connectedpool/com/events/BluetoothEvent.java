package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * EventBus event of the Bluetooth layer: 1 a product seen or changed nearby, 2 and 3 scan state
 * (no product), others from the BLE links. The body may be null.
 */
public class BluetoothEvent {
    public final Product product;
    public final int type;
    public final Bundle body;

    public BluetoothEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }
}
