package fr.welmevio.connectedpool.com.http.traitements;

/**
 * Demande de sortie d'installation Wi-Fi avec le produit en point d'acces
 * (CommunicationProtocol.exitWiFiInstall).
 */
public class InstalleWFEnAP {
}
