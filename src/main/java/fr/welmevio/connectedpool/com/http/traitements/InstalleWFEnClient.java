package fr.welmevio.connectedpool.com.http.traitements;

/**
 * Demande de sortie d'installation Wi-Fi avec le produit client d'un reseau
 * (CommunicationProtocol.exitWiFiInstall).
 */
public class InstalleWFEnClient {
}
