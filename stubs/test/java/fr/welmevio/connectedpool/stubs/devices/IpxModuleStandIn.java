package fr.welmevio.connectedpool.stubs.devices;

/**
 * Stand-in of an IPX module (electrolyzer, IPX type 1) near the pool controller: its name
 * ("GEN_" + the id of its QR code) and MAC address, which the controller reports in its IPX
 * inventory once the app has posted that name.
 */
public class IpxModuleStandIn {

    public final String name;
    public final String mac;
    public final int ipxType = 1;

    public IpxModuleStandIn(String id, String mac) {
        this.name = "GEN_" + id;
        this.mac = mac;
    }
}
