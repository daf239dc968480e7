package fr.welmevio.connectedpool.com.tcp;

import static org.junit.Assert.assertEquals;

import fr.welmevio.connectedpool.com.tcp.bases.XML_BaseMaitreActions;
import fr.welmevio.connectedpool.com.tcp.traitements.Trt_Identification;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.devices.WifiRelayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Identification of the Wi-Fi relay over its TCP XML link, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTcpTest {

    @Test
    public void identificationReadsTheRelayThenFailsWhenItIsGone() throws Exception {
        WifiRelayStandIn relay = new WifiRelayStandIn("0100000A1B2C3D0001", "Relais garage").start();
        Product product = DataManager.getInstance().createProductWithManufacturerType(1);
        XML_BaseLink link = new XML_BaseLink("127.0.0.1", relay.tcpPort());
        // The same link is set on the product and given to the master actions object that runs the
        // treatment.
        product.SetXMLLink(link);
        XML_BaseMaitreActions master = new XML_BaseMaitreActions(product, link);

        assertEquals(1, master.execute(new Trt_Identification(master)));
        assertEquals(relay.sn, product.manufacturerData.getSN());
        assertEquals("Relais garage", product.generalData.getName());
        assertEquals("2.4.1", product.manufacturerData.getVSoftString());

        relay.stop();
        // A new treatment is built for each run.
        assertEquals(0, master.execute(new Trt_Identification(master)));
    }
}
