package fr.welmevio.connectedpool.data_model.models;

import java.util.ArrayList;

import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** What a relay last reported: the serial numbers of the radio devices associated with it. */
public class RelayInventory {

    public ArrayList<String> associatedDevices = new ArrayList<>();

    public boolean containsSN(String sn) {
        return associatedDevices.contains(sn);
    }

    /**
     * Adds a serial the relay reported. Its device stays in DataManager's devices list: one the
     * phone does not know is made from the serial (the type its first two digits give).
     */
    public void addAssociatedDevice(String sn) {
        associatedDevices.add(sn);
        if (DataManager.getInstance().getDevice(sn) == null) {
            Product child = DataManager.getInstance().createProductWithManufacturerType(WFBLUtils.getTypeFromSerialNumber(sn));
            if (child != null) {
                child.manufacturerData.setSN(sn);
                DataManager.getInstance().addProductToDevicesList(child);
            }
        }
    }
}
