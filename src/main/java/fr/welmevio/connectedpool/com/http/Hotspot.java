package fr.welmevio.connectedpool.com.http;

/**
 * Reseau Wi-Fi vu par le produit, choisi pour sa configuration (CommunicationProtocol.wifiConfig).
 */
public class Hotspot {
}
