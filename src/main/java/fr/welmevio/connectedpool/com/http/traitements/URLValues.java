/*
 * Reads raw input values with a GET of "values" or "values/i" and writes them into the product's
 * inputs. Unlike URLStatus, it does not mark the product online.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Lecture des valeurs instantanees des entrees : "values" (toutes) ou "values/i" (une), reponse
 * {"inputs": {"i": valeur brute, ...}} ou {"error": n}.
 */
public class URLValues extends BaseGestionURL {

	public URLValues(Product product) {
		super(product, true);
		mTAG = URLValues.class.getSimpleName();
		mCodeURL = 26;
		endpoint = "values";
	}

	public void getInputInstantValue(boolean useServer, int input) {
		// The endpoint stays set after the call. For example, after getInputInstantValue(..., 3),
		// a later plain lecture() on this object reads "values/3" again until one of these two
		// methods changes it.
		endpoint = "values/" + input;
		lecture(useServer);
	}

	public void getInputsInstantValue(boolean useServer) {
		endpoint = "values";
		lecture(useServer);
	}

	@Override
	public int litReponseGET(String reponse) {
		int reponseCode = 19;
		try {
			JSONObject jObj = new JSONObject(reponse);
			String[] tabValeurs = new String[1];
			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				return Integer.parseInt(tabValeurs[0]);
			}
			// "inputs" is required. Its keys are input numbers as text, so {"1": 40} sets input 1
			// to 40, and keys at or past mInputs.length are skipped.
			JSONObject valeurs = jObj.getJSONObject("inputs");
			for (Iterator<String> it = valeurs.keys(); it.hasNext(); ) {
				String cle = it.next();
				int index = Integer.parseInt(cle);
				if (index < mProduct.inputsData.mInputs.length) {
					mProduct.inputsData.mInputs[index].setCurrentRawValue(valeurs.getInt(cle));
				}
			}
			reponseCode = 200;
		} catch (Exception e) {
		}
		return reponseCode;
	}
}
