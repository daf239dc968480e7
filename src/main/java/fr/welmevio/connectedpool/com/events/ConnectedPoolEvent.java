package fr.welmevio.connectedpool.com.events;

import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/**
 * EventBus event about the pools: 1 the list was fetched (no pool), 2 a pool's status changed.
 */
public class ConnectedPoolEvent {
    public final ConnectedPool connectedPool;
    public final int type;

    public ConnectedPoolEvent(ConnectedPool connectedPool, int type) {
        this.connectedPool = connectedPool;
        this.type = type;
    }
}
