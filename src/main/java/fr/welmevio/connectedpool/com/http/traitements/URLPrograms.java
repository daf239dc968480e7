package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un programme du produit, "programs/n" : lu (GET) ou ecrit depuis la copie (POST). Le corps et la
 * reponse sont le programme n sous sa forme JSON (celle de PoolProgramming.jsonEncode), ou {"error": n}.
 */
public class URLPrograms extends BaseGestionURL {
	private final int mIndex;

	public URLPrograms(Product product, int index) {
		super(product, true);
		mTAG = URLPrograms.class.getSimpleName();
		mCodeURL = 50;
		mIndex = index;
		endpoint = "programs/" + index;
	}

	/** Une requete par programme du produit. */
	public static List<URLPrograms> getProgramsRequests(Product product) {
		List<URLPrograms> requetes = new ArrayList<URLPrograms>();
		for (int i = 0; i < nombreProgrammes(product); i++) {
			requetes.add(new URLPrograms(product, i));
		}
		return requetes;
	}

	private static int nombreProgrammes(Product product) {
		if (product.poolProgramming != null) {
			return product.poolProgramming.mPrograms.length;
		}
		return 0;
	}

	/** Programme mIndex du produit p sous sa forme JSON. */
	private JSONObject programme(Product p) throws Exception {
		return p.poolProgramming.jsonEncode().getJSONObject(mIndex);
	}

	@Override
	protected boolean get() {
		return true;
	}

	@Override
	protected boolean post(Object param) {
		try {
			mPostRequest = programme((Product) param).toString();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int litReponseGET(String reponse) {
		try {
			JSONObject jObj = new JSONObject(reponse);
			String[] tabValeurs = new String[1];
			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				return Integer.parseInt(tabValeurs[0]);
			}
			jObj.put("index", mIndex);
			mProduct.poolProgramming.jsonDecode(new JSONArray().put(jObj));
			return 200;
		} catch (Exception e) {
			return 19;
		}
	}

	@Override
	public int litReponsePOST(String reponse) {
		return litReponseGET(reponse);
	}
}
