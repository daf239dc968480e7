package fr.welmevio.connectedpool.com.events;

import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

/**
 * EventBus event about the gardens: 1 the list was fetched (no garden), 2 a garden's status changed.
 */
public class ConnectedGardenEvent {
    public final ConnectedGarden connectedGarden;
    public final int type;

    public ConnectedGardenEvent(ConnectedGarden connectedGarden, int type) {
        this.connectedGarden = connectedGarden;
        this.type = type;
    }
}
