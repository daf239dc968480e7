package fr.welmevio.connectedpool.com.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Lien TCP vers un produit Wi-Fi parlant XML : chaque trame (requete ou reponse) est un document
 * XML termine par un octet nul. L'hote et le port sont ceux du produit sur le reseau local.
 */
public class XML_BaseLink {
	private final String mHote;
	private final int mPort;

	public XML_BaseLink(String hote, int port) {
		mHote = hote;
		mPort = port;
	}

	/**
	 * Ouvre une connexion, envoie la trame et attend la reponse au plus delaiSecondes.
	 * Retourne null sans reponse complete (produit absent, delai depasse).
	 */
	public String echange(String trame, int delaiSecondes) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(mHote, mPort), delaiSecondes * 1000);
			socket.setSoTimeout(delaiSecondes * 1000);
			socket.getOutputStream().write(trame.getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().write(0);
			socket.getOutputStream().flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream recu = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1; ) {
				if (c == 0) {
					return recu.toString("UTF-8");
				}
				recu.write(c);
			}
		} catch (SocketTimeoutException e) {
			// delai depasse
		} catch (IOException e) {
			// produit absent
		}
		return null;
	}
}
