package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * EventBus event carrying the result of an HTTP exchange with a product's device; the body is a
 * WFBLUtils.BundleNotification bundle.
 */
public class HTTPEvent {
    public final Product product;
    public final Bundle body;

    public HTTPEvent(Product product, Bundle body) {
        this.product = product;
        this.body = body;
    }
}
