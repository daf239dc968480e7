package fr.welmevio.connectedpool.data_model.models;

import java.util.ArrayList;

/** What a relay last reported: the serial numbers of the radio devices associated with it. */
public class RelayInventory {

    public ArrayList<String> associatedDevices = new ArrayList<>();

    public boolean containsSN(String sn) {
        return associatedDevices.contains(sn);
    }
}
