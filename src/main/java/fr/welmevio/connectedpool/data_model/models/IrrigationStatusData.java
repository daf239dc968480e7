package fr.welmevio.connectedpool.data_model.models;

/** Live state of a watering device: stations running, and the sensor alarm. */
public class IrrigationStatusData {

    private boolean sensorAlert;
    private final boolean[] enCours = new boolean[12];

    public boolean getSensorAlert() { return sensorAlert; }

    public void setSensorAlert(boolean sensorAlert) { this.sensorAlert = sensorAlert; }

    public void setEnCours(int station, boolean running) {
        if (station >= 0 && station < enCours.length) {
            enCours[station] = running;
        }
    }

    /** Clears the running flags; the alarm stays. */
    public void resetEnCoursSansAlarme() {
        for (int i = 0; i < enCours.length; i++) {
            enCours[i] = false;
        }
    }
}
