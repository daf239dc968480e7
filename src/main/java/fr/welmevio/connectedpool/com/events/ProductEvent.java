package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * EventBus event about a product's exchange with its device (1 error, 3 identified, 4 read done,
 * 6 write done, ...; 15 with no product: the devices list changed). The body may be null.
 */
public class ProductEvent {
    public final Product product;
    public final int type;
    public final Bundle body;

    public ProductEvent(Product product, int type) {
        this(product, type, null);
    }

    public ProductEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }
}
