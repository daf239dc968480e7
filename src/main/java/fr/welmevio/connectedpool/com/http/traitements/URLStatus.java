/*
 * Reads the product's state through "status" and applies it to the product's general data, inputs,
 * lighting lines, irrigation stations and pool programs. It also sends commands and alarm
 * acknowledgements by POST. A POST answer goes through the inherited litReponsePOST to
 * litReponseGET and so to handleState, so the state after the command is applied in the same way
 * as a plain read. handleState is public, so a state text of the same form can be applied without
 * a request.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Etat du produit, "status" : lu (GET), commande ON/OFF ou acquittement des alarmes (POST, la
 * reponse est l'etat apres la commande). Forme de l'etat (aussi celle de "status" du serveur) :
 * {"rssi": n, "battery": mV, "wintered": bool, "inputs": {"i": valeur brute},
 *  "lines": [{"index", "state", "onTime"}], "timeLeft": n,            // eclairage
 *  "stations": [{"index", "running"}], "sensorAlert": bool,          // arrosage
 *  "programs": [{"index", "state": "active"..., "remaining": s}]}    // piscine
 * ou {"error": n}.
 */
public class URLStatus extends BaseGestionURL {

	public URLStatus(Product product) {
		super(product, true);
		mTAG = URLStatus.class.getSimpleName();
		mCodeURL = 3;
		endpoint = "status";
	}

	public void ackOutputsAlerts(boolean useServer) {
		ecriture(useServer, acquittement("outputs"));
	}

	public void ackInputsAlerts(boolean useServer) {
		ecriture(useServer, acquittement("inputs"));
	}

	/**
	 * Builds {"ack": quoi}; for example, ackInputsAlerts sends {"ack":"inputs"}.
	 */
	private static JSONObject acquittement(String quoi) {
		JSONObject ack = new JSONObject();
		try {
			ack.put("ack", quoi);
		} catch (Exception e) {
		}
		return ack;
	}

	@Override
	protected boolean post(Object param) {
		// Only a JSONObject can be sent; any other param makes ecriture send nothing.
		if (!(param instanceof JSONObject)) {
			return false;
		}
		mPostRequest = param.toString();
		return true;
	}

	/** Applique l'etat au produit ; 200 si lu, 19 si illisible, sinon le code "error". */
	public int handleState(String etat) {
		// Stays 19 when any step fails. Updates already applied before the failing step are not
		// undone, and setOnline is reached only when every step succeeds.
		int reponseCode = 19;
		try {
			JSONObject jObj = new JSONObject(etat);
			String[] tabValeurs = new String[1];
			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				// A non-integer "error" value throws here, and the result is 19.
				return Integer.parseInt(tabValeurs[0]);
			}
			if (Utils.getJSONValue(jObj, "rssi", tabValeurs)) {
				mProduct.generalData.setRssi(Integer.parseInt(tabValeurs[0]));
			}
			if (Utils.getJSONValue(jObj, "battery", tabValeurs)) {
				mProduct.generalData.setBatteryVoltage(Integer.parseInt(tabValeurs[0]));
			}
			if (Utils.getJSONValue(jObj, "wintered", tabValeurs)) {
				mProduct.generalData.setWintered(Boolean.parseBoolean(tabValeurs[0]));
			}
			JSONObject valeurs = jObj.optJSONObject("inputs");
			if ((valeurs != null) && (mProduct.inputsData != null)) {
				for (Iterator<String> it = valeurs.keys(); it.hasNext(); ) {
					String cle = it.next();
					// Keys are input numbers written as text, so {"2": 517} sets input 2's raw
					// value to 517. A key at or past mInputs.length is skipped, and a non-numeric
					// key gives 19.
					int index = Integer.parseInt(cle);
					if (index < mProduct.inputsData.mInputs.length) {
						mProduct.inputsData.mInputs[index].setCurrentRawValue(valeurs.getInt(cle));
					}
				}
			}
			JSONArray lignes = jObj.optJSONArray("lines");
			if ((lignes != null) && (mProduct.lightingStatusData != null)) {
				for (int i = 0; i < lignes.length(); i++) {
					JSONObject ligne = lignes.getJSONObject(i);
					// Each line needs "index". A missing "state" or "onTime" is set to 0, while a
					// missing "timeLeft" keeps the current value.
					mProduct.lightingStatusData.setState(ligne.getInt("index"), ligne.optInt("state"));
					mProduct.lightingStatusData.setONTime(ligne.getInt("index"), ligne.optInt("onTime"));
				}
				mProduct.lightingStatusData.mTimeLeft = jObj.optInt("timeLeft", mProduct.lightingStatusData.mTimeLeft);
			}
			JSONArray stations = jObj.optJSONArray("stations");
			if ((stations != null) && (mProduct.irrigationStatusData != null)) {
				for (int i = 0; i < stations.length(); i++) {
					mProduct.irrigationStatusData.setEnCours(stations.getJSONObject(i).getInt("index"), stations.getJSONObject(i).optBoolean("running"));
				}
				// sensorAlert is updated only when "stations" is present, and it becomes false
				// when the key is absent.
				mProduct.irrigationStatusData.setSensorAlert(jObj.optBoolean("sensorAlert"));
			}
			JSONArray programmes = jObj.optJSONArray("programs");
			if ((programmes != null) && (mProduct.poolProgramming != null)) {
				for (int i = 0; i < programmes.length(); i++) {
					JSONObject pgm = programmes.getJSONObject(i);
					// "index" selects the program directly in mPrograms. The "state" text must
					// match a PoolProgramState name, otherwise valueOf throws and the result is
					// 19. A missing "state" or "remaining" keeps the current value.
					PoolProgramming.PoolProgram programme = mProduct.poolProgramming.mPrograms[pgm.getInt("index")];
					programme.state = PoolProgramming.PoolProgram.PoolProgramState.valueOf(pgm.optString("state", programme.state.name()));
					programme.remainingDuration = pgm.optInt("remaining", programme.remainingDuration);
				}
			}
			mProduct.communicationData.setOnline();
			reponseCode = 200;
		} catch (Exception e) {
		}
		return reponseCode;
	}

	@Override
	public int litReponseGET(String reponse) {
		return handleState(reponse);
	}
}
