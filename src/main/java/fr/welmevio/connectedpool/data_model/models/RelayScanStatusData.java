package fr.welmevio.connectedpool.data_model.models;

/** State of a relay's search for a new radio device, and what it found. */
public class RelayScanStatusData {

    private boolean detectionEnCours;
    private String detectedType = "";
    private String detectedNom = "";
    private String detectedMSN = "";
    private int categorieDetectee;

    public void setDetectionEnCours(boolean detectionEnCours) { this.detectionEnCours = detectionEnCours; }

    public void setDetectedType(String detectedType) { this.detectedType = detectedType == null ? "" : detectedType; }

    public void setDetectedNom(String detectedNom) { this.detectedNom = detectedNom == null ? "" : detectedNom; }

    public void setDetectedMSN(String detectedMSN) { this.detectedMSN = detectedMSN == null ? "" : detectedMSN; }

    public void setCategorieDetectee(int categorieDetectee) { this.categorieDetectee = categorieDetectee; }

    /** A device was found: the relay reported its serial number. */
    public boolean estProduitDetecte() { return !detectedMSN.isEmpty(); }
}
