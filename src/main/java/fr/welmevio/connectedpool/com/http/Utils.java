package fr.welmevio.connectedpool.com.http;

import org.json.JSONObject;

/**
 * Outils de lecture des reponses JSON du relais.
 */
public class Utils {

	/**
	 * Lit la valeur de la cle sous forme de texte (booleens "true"/"false", nombres en decimal).
	 * Retourne faux quand la cle est absente ou nulle; tabValeurs[0] n'est alors pas modifie.
	 */
	public static boolean getJSONValue(JSONObject jObj, String cle, String[] tabValeurs) {
		if ((jObj == null) || !jObj.has(cle) || jObj.isNull(cle)) {
			return false;
		}
		tabValeurs[0] = jObj.opt(cle).toString();
		return true;
	}
}
