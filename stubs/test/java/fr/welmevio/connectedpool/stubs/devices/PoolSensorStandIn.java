package fr.welmevio.connectedpool.stubs.devices;

/**
 * Stand-in of the pool sensor (type 148) over Bluetooth LE: three inputs (pH, redox,
 * temperature) whose raw values it reports, and their configuration.
 */
public class PoolSensorStandIn extends BleDeviceStandIn {

    public PoolSensorStandIn(String address, String name) {
        super(148, "6E76000%d-069C-4BB0-A75E-EA7D308AAC65", address, name, 720, 650, 2480);
    }
}
