/*
 * Declares every operation a product requester can be asked to perform, from installation and
 * Wi-Fi setup through configuration, sensors, association and maintenance. All methods return
 * void, so results must travel another way. In the robot requester shown with this interface they
 * arrive as Bluetooth events or notifyError calls, and unsupported operations report an error at
 * once.
 */
package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public interface CommunicationProtocol {

    void identification();

    void identificationInstall();

    /**
     * wiFiPassword is an int here, unlike the String password that wifiConfig takes.
     */
    void exitBleInstall(String wiFiSSID, int wiFiPassword);

    /**
     * This overload adds a correction flag, and implementers must supply both versions because the
     * interface gives neither a default body.
     */
    void exitBleInstall(String wiFiSSID, int wiFiPassword, boolean correction);

    void getHotspots();

    void wifiConfig(String ssidClient, Hotspot hotspot, String password);

    void writeName(String name);

    void writeInternetParams(GeneralData generalData, boolean internet);

    void writeCellularConfiguration(Product product);

    void inventory();

    void readSecurityCode();

    void writeSecurityCode(int securityCode);

    void readConfiguration();

    void writeConfiguration(Product product);

    void readState();

    void association(CommandeAssociation commandeAssociation);

    void dissociation(CommandeAssociation commandeAssociation);

    void maintenanceDissociation(CommandeAssociation commandeAssociation);

    void testLora(String frequency);

    void readSensorValue(int id);

    void readSensorsValue();

    void resetSensorData(int id);

    void ackInputsAlerts();

    void ackOutputsAlerts();

    void calibrate(JSONObject reference);

    void eraseSensorCalibration(JSONObject channels);

    void setupRead();

    void setupWrite();

    void readNetworkConfiguration();

    void writeNetworkConfiguration(Product product);

    void sendManualCommand(JSONObject commands);

    void sensorPreFeed(int id, boolean toggleClose);

    /**
     * There are three exitWiFiInstall overloads: one with no argument, one taking InstalleWFEnAP
     * and one taking InstalleWFEnClient. The compiler picks among them by the argument's static
     * type.
     */
    void exitWiFiInstall();

    void exitWiFiInstall(InstalleWFEnAP installation);

    void exitWiFiInstall(InstalleWFEnClient installation);

    void cellularMaintenance(int subPhase);

    void writeLoRaWANConfiguration(Product product);

    void writePowerSourceType(Product product);

    /**
     * automatic is a boxed Boolean, so callers may pass null, and each implementer decides how
     * null is handled.
     */
    void changeMode(Boolean automatic);

    void postIpxInventory(String ipxInventory, int nbIpx);

    void getIpxInventory();

    void dissociateIpx(int pos);

    void factoryReset();

    void maintenanceRead();
}
