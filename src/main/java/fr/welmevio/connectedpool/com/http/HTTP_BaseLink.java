package fr.welmevio.connectedpool.com.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Lien HTTP vers un produit Wi-Fi (relais) : un echange requete / reponse JSON par appel.
 * L'adresse du relais vient du produit (communicationData IP) ; sans adresse connue (relais en point
 * d'acces), du reglage systeme "connectedpool.relay" (hote[:port]).
 */
public class HTTP_BaseLink {
	public static final String REGLAGE_ADRESSE_RELAIS = "connectedpool.relay";
	static final int TIMEOUT_MS = 10000;

	private final String mBaseURL;
	private final String mJeton;

	/** baseURL : "http://hote[:port]" ou l'adresse du serveur ; jeton : session du serveur (null en direct). */
	public HTTP_BaseLink(String baseURL, String jeton) {
		mBaseURL = baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
		mJeton = jeton;
	}

	/** Adresse du relais : celle du produit, sinon le reglage ; null si aucune. */
	public static String adresseRelais(String adresseProduit) {
		String adresse = (adresseProduit != null && !adresseProduit.isEmpty()) ? adresseProduit : System.getProperty(REGLAGE_ADRESSE_RELAIS, "");
		return adresse.isEmpty() ? null : (adresse.startsWith("http") ? adresse : "http://" + adresse);
	}

	/**
	 * Envoie la requete (GET quand corps est null, sinon POST du corps JSON) et retourne le texte
	 * de la reponse, quel que soit le code HTTP.
	 */
	public String echange(String chemin, String corps) throws IOException {
		HttpURLConnection cnx = (HttpURLConnection) new URL(mBaseURL + "/" + chemin).openConnection();
		try {
			cnx.setConnectTimeout(TIMEOUT_MS);
			cnx.setReadTimeout(TIMEOUT_MS);
			if (mJeton != null) {
				cnx.setRequestProperty("Authorization", mJeton);
			}
			if (corps != null) {
				byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
				cnx.setRequestMethod("POST");
				cnx.setDoOutput(true);
				cnx.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream os = cnx.getOutputStream()) {
					os.write(octets);
				}
			}
			InputStream is = (cnx.getResponseCode() >= 400) ? cnx.getErrorStream() : cnx.getInputStream();
			ByteArrayOutputStream recu = new ByteArrayOutputStream();
			if (is != null) {
				try (InputStream in = is) {
					byte[] tampon = new byte[1024];
					for (int n; (n = in.read(tampon)) > 0; ) {
						recu.write(tampon, 0, n);
					}
				}
			}
			return recu.toString("UTF-8");
		} finally {
			cnx.disconnect();
		}
	}
}
