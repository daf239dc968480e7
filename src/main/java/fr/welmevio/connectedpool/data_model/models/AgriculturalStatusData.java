package fr.welmevio.connectedpool.data_model.models;

/** Live state of an agricultural module: the sensor alarm. */
public class AgriculturalStatusData {

    private boolean sensorAlert;

    public boolean getSensorAlert() { return sensorAlert; }

    public void setSensorAlert(boolean sensorAlert) { this.sensorAlert = sensorAlert; }
}
