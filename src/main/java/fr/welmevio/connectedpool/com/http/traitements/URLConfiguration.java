/*
 * Builds JSON bodies for a device's configuration endpoint and applies the device's JSON replies
 * back onto the Product held in mProduct. post serializes a Product passed as a parameter: its
 * name, irrigation stations, monthly water budget, day off and per-input threshold tables.
 * postInternetParams, postName and resetSensorData each set the domain, force a POST and build a
 * single-purpose body before calling demandeDemarrage. GET and POST replies both go through
 * litReponse, which reads back the same three threshold layouts that post writes, so the two must
 * change together.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLConfiguration extends BaseGestionURL {



	/**
	 * The second base-class argument is always true here; mCodeURL and endpoint tie this handler
	 * to its code and path.
	 */
	public URLConfiguration(Product product) {
		super(product, true);
		mTAG = URLConfiguration.class.getSimpleName();
		mCodeURL = 41;
		endpoint = "configuration";
	}


	@Override
	protected boolean get() {
		return true;
	}

	@Override
	protected boolean post(Object param) {
		// Starts true and is cleared only by an exception. Any failure returns false before
		// mPostRequest is assigned, such as a param that is not a Product, a null generalData on
		// mProduct, or too few outputs.
		boolean bSuccess = true;

		try {
			Product pProd = (Product)param;

			JSONArray stations = new JSONArray();
			JSONArray budget = new JSONArray();
			JSONObject result = new JSONObject();

			// The name is sent only when it differs from the one already in mProduct; an unchanged
			// name leaves the key out of the body.
			if ((pProd.generalData != null) && !(mProduct.generalData.getName().equals(pProd.generalData.getName()))) {
				result.put("name", pProd.generalData.getName());
			}

			if (pProd.irrigationData != null) {

				result.put("programmingType", pProd.irrigationData.mProgrammationType);

				// Builds one entry per output up to getNbOut; outputs must hold at least that many
				// items, or get(i) throws and post returns false.
				for (int i = 0; i < pProd.manufacturerData.getNbOut(); i++) {
					JSONObject station = new JSONObject();
					station.put("index", i);
					station.put("name", pProd.outputs.get(i).getName());
					station.put("usesSensor", pProd.outputs.get(i).getUseSensor());
					station.put("usesMasterValve", pProd.outputs.get(i).getUseMasterValve());
					stations.put(station);
				}
				result.put("stations", stations);

				// Every value of mMonthWB is sent in order; litReponse accepts the array back only
				// when it has exactly 12 entries.
				for (int i : pProd.irrigationData.mMonthWB) {
					budget.put(i);
				}
				result.put("monthlyWaterBudget", budget);

				// Both parts must be set, and -1 in either sends "00-00". Example: day 5 and month
				// 7 format as "05-07", each zero-padded to two digits.
				if ((pProd.irrigationData.mCalendarDayOffDay != -1) && (pProd.irrigationData.mCalendarDayOffMonth != -1)) {
					result.put("calendarDayOff", String.format(Locale.FRANCE, "%02d-%02d", pProd.irrigationData.mCalendarDayOffDay, pProd.irrigationData.mCalendarDayOffMonth));
				}
				else {
					result.put("calendarDayOff", "00-00");
				}

				// The delay is always sent as 2, whatever mTempoMasterValve holds; litReponse
				// still stores whatever value the reply carries.
				result.put("masterValveDelay", 2);

			}

			// product types 117 and 126 do not carry input configuration
			if ((pProd.inputsData != null) && (pProd.manufacturerData.getType() != 117) && (pProd.manufacturerData.getType() != 126)) {
				// Keyed by the input index as a string ("0", "1", ...), the form litReponse looks
				// up with optJSONObject.
				JSONObject objets = new JSONObject();

				for (int j = 0; j < pProd.inputsData.mInputs.length; j++) {

					// Inputs at or beyond getNbIn are never sent, and the loop stops at the first
					// such index because every later index is larger.
					if (j < pProd.manufacturerData.getNbIn()) {
						Input pInput = pProd.inputsData.mInputs[j];
						JSONObject objet = new JSONObject();

						objet.put("name", pInput.getName());
						objet.put("type", pInput.getType().getIntValue());
						// Unit and function are sent as fixed values, and litReponse does not read
						// them back.
						objet.put("unit", Input.SensorUnit.undefined.getIntValue());
						objet.put("function", "x");
						objet.put("interval", pInput.getInterval());

						// Three layouts follow. Undefined sensors get full thOn and thOff tables
						// per output. Classic-threshold sensors on a product with outputs get a
						// full thOn and a reduced thOff. All others get a single thOff entry for
						// index 0.
						if (pInput.getType() == Input.SensorType.undefined) {
							JSONArray thON = new JSONArray();
							JSONArray thOFF = new JSONArray();

							// Bounded by both the settings array and getNbOut: with 4 settings and
							// 2 outputs, only indexes 0 and 1 are sent.
							for (int i = 0; (i < pInput.getInputsOutputsSettings().length) && (i < pProd.manufacturerData.getNbOut()); i++) {
								JSONObject thON_objet = new JSONObject();
								JSONObject thOFF_objet = new JSONObject();

								InputOutputSettings pIOS = pInput.getInputOutputsSettings(i);

								thON_objet.put("index", i);
								thON_objet.put("set", pIOS.getOutputSettlingTimeOn());
								thON_objet.put("min", pIOS.getOutputLowRawValue());
								thON_objet.put("mid", pIOS.getOutputNominalRawValue());
								thON_objet.put("max", pIOS.getOutputHighRawValue());
								thON_objet.put("amin", pIOS.getOutputLowRawValueAction());
								thON_objet.put("amax", pIOS.getOutputHighRawValueAction());
								thON.put(thON_objet);

								thOFF_objet.put("index", i);
								thOFF_objet.put("set", pIOS.getOutputSettlingTimeOff());
								thOFF_objet.put("min", pIOS.getOutputLowRawValue());
								thOFF_objet.put("mid", pIOS.getOutputNominalRawValue());
								// In thOff, max carries the leak alert volume rather than the high
								// raw value; litReponse stores it back as the leak alert volume.
								thOFF_objet.put("max", pIOS.getOutputLeakAlertVolumeRawValue());
								thOFF_objet.put("amin", pIOS.getOutputLowRawValueAction());
								thOFF_objet.put("amax", pIOS.getOutputHighRawValueAction());
								thOFF.put(thOFF_objet);
							}

							objet.put("thOn", thON);
							objet.put("thOff", thOFF);
						} else {
							// A getNbOut of 0 falls through to the single-entry layout, even for
							// classic-threshold sensors.
							if ((pProd.manufacturerData.getNbOut() != 0) && pInput.getType().usesClassicThresholds()) {
								JSONArray thON = new JSONArray();
								JSONArray thOFF = new JSONArray();

								for (int i = 0; (i < pInput.getInputsOutputsSettings().length) && (i < pProd.manufacturerData.getNbOut()); i++) {
									JSONObject thON_objet = new JSONObject();
									JSONObject thOFF_objet = new JSONObject();

									InputOutputSettings pIOS = pInput.getInputOutputsSettings(i);

									thON_objet.put("index", i);
									thON_objet.put("set", pIOS.getOutputSettlingTimeOn());
									thON_objet.put("min", pIOS.getOutputLowRawValue());
									thON_objet.put("mid", pIOS.getOutputNominalRawValue());
									thON_objet.put("max", pIOS.getOutputHighRawValue());
									thON_objet.put("amin", pIOS.getOutputLowRawValueAction());
									thON_objet.put("amax", pIOS.getOutputHighRawValueAction());
									thON.put(thON_objet);

									thOFF_objet.put("index", i);
									thOFF_objet.put("set", pIOS.getOutputSettlingTimeOff());
									// This thOff carries only set and max, the two fields
									// litReponse reads from it for this layout.
									thOFF_objet.put("max", pIOS.getOutputLeakAlertVolumeRawValue());
									thOFF.put(thOFF_objet);
								}

								objet.put("thOn", thON);
								objet.put("thOff", thOFF);
							} else {
								JSONArray thOFF = new JSONArray();

								// Only the entry at index 0 is sent for each input, matching what
								// the response reader accepts.
								for (int i = 0; (i < pInput.getInputsOutputsSettings().length) && (i < 1); i++) {
									JSONObject thOFF_objet = new JSONObject();

									InputOutputSettings pIOS = pInput.getInputOutputsSettings(i);

									thOFF_objet.put("index", i);
									thOFF_objet.put("set", pIOS.getOutputSettlingTimeOff());
									thOFF_objet.put("min", pIOS.getOutputLowRawValue());
									// In this layout max is the high raw value, and litReponse
									// reads min and max back as the low and high raw values.
									thOFF_objet.put("max", pIOS.getOutputHighRawValue());
									thOFF.put(thOFF_objet);
								}

								objet.put("thOff", thOFF);
							}
						}

						objets.put(String.valueOf(j), objet);
					} else {
						break;
					}
				}
				result.put("inputs", objets);
			}

			// Assigned only after the whole body is built, so an exception above leaves
			// mPostRequest untouched.
			mPostRequest = result.toString();

		} catch (Exception e) {
			bSuccess = false;
		}

		return bSuccess;
	}

	/**
	 * Targets the domain from WebConstants as a POST, with internet choosing whether the server is
	 * used. Sends only the web flag and URL of the given GeneralData. A failed cast returns false
	 * without calling demandeDemarrage.
	 */
	public boolean postInternetParams(Boolean internet, Object param) {
		boolean bSuccess = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = internet;
		mbIsGET = false;

		try {
			GeneralData pGD = (GeneralData) param;
			JSONObject result = new JSONObject();

			// getWebSrv is an int and only 1 becomes true; litReponse maps the returned boolean
			// back to 1 or 0.
			result.put("web", (pGD.getWebSrv() == 1));
			result.put("url", pGD.getWebURL());

			mPostRequest = result.toString();

			bSuccess = true;
		} catch (Exception e) {
		}

		if (bSuccess) {
			demandeDemarrage();
		}


		return bSuccess;
	}

	/**
	 * Same setup as postInternetParams, but the body holds only the new name; litReponse later
	 * copies any returned name into generalData.
	 */
	public boolean postName(Boolean internet, String name) {
		boolean bSuccess = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = internet;
		mbIsGET = false;

		try {
			JSONObject result = new JSONObject();

			result.put("name", name);

			mPostRequest = result.toString();

			bSuccess = true;
		} catch (Exception e) {
		}

		if (bSuccess) {
			demandeDemarrage();
		}


		return bSuccess;
	}

	/**
	 * Sends one input entry, keyed by index, that carries only reset true. For index 2 the body is
	 * {"inputs":{"2":{"reset":true}}}.
	 */
	public boolean resetSensorData(Boolean internet, int index) {
		boolean bSuccess = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = internet;
		mbIsGET = false;

		try {
			JSONObject result = new JSONObject();
			JSONObject objets = new JSONObject();
			JSONObject objet = new JSONObject();

			objet.put("reset", true);
			objets.put(String.valueOf(index), objet);
			result.put("inputs", objets);

			mPostRequest = result.toString();

			bSuccess = true;
		} catch (Exception e) {
		}

		if (bSuccess) {
			demandeDemarrage();
		}


		return bSuccess;
	}

	/**
	 * Shared by GET and POST replies. Returns the reply's error code when an error key is present,
	 * 200 once every section has been applied, and 19 if anything throws. Fields applied before a
	 * throw stay changed in mProduct.
	 */
	private int litReponse(String reponse) {
		int reponseCode = 19;

		try {
			JSONObject jObj = new JSONObject(reponse);
			String[] tabValeurs = new String[1];

			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				reponseCode = Integer.parseInt(tabValeurs[0]);
			} else {

				// Each general field is updated only when its key is present.
				if (mProduct.generalData != null) {
					GeneralData pGD = mProduct.generalData;

					if (Utils.getJSONValue(jObj, "name", tabValeurs)) {
						pGD.setName(tabValeurs[0]);
					}

					if (Utils.getJSONValue(jObj, "web", tabValeurs)) {
						pGD.setWebSrv(((boolean) Boolean.parseBoolean(tabValeurs[0])) ? 1 : 0);
					}

					if (Utils.getJSONValue(jObj, "url", tabValeurs)) {
						pGD.setWebURL(tabValeurs[0]);
					}
				}

				if (mProduct.irrigationData != null) {

					if (Utils.getJSONValue(jObj, "programmingType", tabValeurs) && (mProduct.irrigationData != null)) {
						mProduct.irrigationData.mProgrammationType = Integer.parseInt(tabValeurs[0]);
					}

					// getJSONArray throws when the key is absent. So while irrigationData exists,
					// a reply lacking stations, monthlyWaterBudget, calendarDayOff or
					// masterValveDelay ends with 19, and later sections are not applied.
					JSONArray channels = jObj.getJSONArray("stations");
					if (channels != null) {
						for (int i = 0; i < channels.length(); i++) {
							int index = ((JSONObject) channels.get(i)).getInt("index");

							// Entries whose index is past the outputs list are skipped rather than
							// failing.
							if (index < mProduct.outputs.size()) {
								if (Utils.getJSONValue(((JSONObject) channels.get(i)), "name", tabValeurs)) {
									mProduct.outputs.get(index).setName(tabValeurs[0]);
								}
								if (Utils.getJSONValue(((JSONObject) channels.get(i)), "usesSensor", tabValeurs)) {
									mProduct.outputs.get(index).setUseSensor(Boolean.parseBoolean(tabValeurs[0]));
								}
								if (Utils.getJSONValue(((JSONObject) channels.get(i)), "usesMasterValve", tabValeurs)) {
									mProduct.outputs.get(index).setUseMasterValve(Boolean.parseBoolean(tabValeurs[0]));
								}
							}
						}
					}

					JSONArray wbs = jObj.getJSONArray("monthlyWaterBudget");
					// Arrays of any other length are ignored. Each value outside 0 to 300 keeps
					// the stored value: a reply starting [10, 400, ...] updates the first entry to
					// 10 and leaves the second as it was.
					if ((wbs != null) && (wbs.length() == 12)) {
						for (int i = 0; i < wbs.length(); i++) {
							int value = (int) wbs.get(i);
							if ((value >= 0) && (value <= 300)) {
								mProduct.irrigationData.mMonthWB[i] = value;
							}
						}
					}

					// Reverses the format written by post: "05-07" gives day 5 and month 7.
					// "00-00" stores -1 for both, which post turns back into "00-00". A string
					// that does not split into two parts leaves the stored values unchanged.
					String cdo = jObj.getString("calendarDayOff");
					String[] val = cdo.split("-");
					if (val.length == 2) {
						int day = Integer.parseInt(val[0]);
						int mois = Integer.parseInt(val[1]);

						if ((day > 0) && (mois > 0)) {
							mProduct.irrigationData.mCalendarDayOffDay = day;
							mProduct.irrigationData.mCalendarDayOffMonth = mois;
						} else {
							mProduct.irrigationData.mCalendarDayOffDay = -1;
							mProduct.irrigationData.mCalendarDayOffMonth = -1;
						}
					}

					mProduct.irrigationData.mTempoMasterValve = jObj.getInt("masterValveDelay");
				}

				// product types 117 and 126 do not carry input configuration
				if ((mProduct.inputsData != null) && (mProduct.manufacturerData.getType() != 117) && (mProduct.manufacturerData.getType() != 126)) {
					JSONObject mInputsData = jObj.getJSONObject("inputs");

					// Reads at most getNbIn inputs and stops at the first index missing from
					// inputs: if input 2 is absent, inputs 3 and later are not updated even when
					// present.
					for (int j = 0; (j < mProduct.inputsData.mInputs.length) && (j < mProduct.manufacturerData.getNbIn()); j++) {
						JSONObject objet = mInputsData.optJSONObject(String.valueOf(j));
						if (objet != null) {

							// The type is applied first because the branches below choose the
							// threshold layout from the new type, matching the layout post chose
							// for that type.
							mProduct.inputsData.mInputs[j].setType(Input.SensorType.fromIntValue(objet.optInt("type", 0)));
							mProduct.inputsData.mInputs[j].setName(objet.optString("name", ""));
							mProduct.inputsData.mInputs[j].setInterval(objet.optInt("interval", 0));

							if (mProduct.inputsData.mInputs[j].getType() == Input.SensorType.undefined) {
								JSONArray ths = objet.getJSONArray("thOn");
								for (int i = 0; i < ths.length(); i++) {
									JSONObject th = ths.optJSONObject(i);
									int index = th.optInt("index", -1);
									// Indexes outside 0 to 11 are dropped. Absent min, mid and max
									// default to Integer.MAX_VALUE, and absent set, amin and amax
									// default to 0.
									if ((index != -1) && (index < 12)) {
										InputOutputSettings pIOS = mProduct.inputsData.mInputs[j].getInputOutputsSettings(index);
										pIOS.setOutputSettlingTimeOn(th.optInt("set", 0));
										pIOS.setOutputLowRawValue(th.optInt("min", Integer.MAX_VALUE));
										pIOS.setOutputNominalRawValue(th.optInt("mid", Integer.MAX_VALUE));
										pIOS.setOutputHighRawValue(th.optInt("max", Integer.MAX_VALUE));
										pIOS.setOutputLowRawValueAction(th.optInt("amin", 0));
										pIOS.setOutputHighRawValueAction(th.optInt("amax", 0));
									}
								}
								ths = objet.getJSONArray("thOff");
								for (int i = 0; i < ths.length(); i++) {
									JSONObject th = ths.optJSONObject(i);
									int index = th.optInt("index", -1);
									if ((index != -1) && (index < 12)) {
										InputOutputSettings pIOS = mProduct.inputsData.mInputs[j].getInputOutputsSettings(index);
										pIOS.setOutputSettlingTimeOff(th.optInt("set", 0));
										pIOS.setOutputLeakAlertVolumeRawValue(th.optInt("max", Integer.MAX_VALUE));
									}
								}
							} else {
								if ((mProduct.manufacturerData.getNbOut() != 0) && mProduct.inputsData.mInputs[j].getType().usesClassicThresholds()) {
									JSONArray ths = objet.getJSONArray("thOn");
									for (int i = 0; i < ths.length(); i++) {
										JSONObject th = ths.optJSONObject(i);
										int index = th.optInt("index", -1);
										if ((index != -1) && (index < 12)) {
											InputOutputSettings pIOS = mProduct.inputsData.mInputs[j].getInputOutputsSettings(index);
											pIOS.setOutputSettlingTimeOn(th.optInt("set", 0));
											pIOS.setOutputLowRawValue(th.optInt("min", Integer.MAX_VALUE));
											pIOS.setOutputNominalRawValue(th.optInt("mid", Integer.MAX_VALUE));
											pIOS.setOutputHighRawValue(th.optInt("max", Integer.MAX_VALUE));
											pIOS.setOutputLowRawValueAction(th.optInt("amin", 0));
											pIOS.setOutputHighRawValueAction(th.optInt("amax", 0));
										}
									}
									ths = objet.getJSONArray("thOff");
									for (int i = 0; i < ths.length(); i++) {
										JSONObject th = ths.optJSONObject(i);
										int index = th.optInt("index", -1);
										if ((index != -1) && (index < 12)) {
											InputOutputSettings pIOS = mProduct.inputsData.mInputs[j].getInputOutputsSettings(index);
											pIOS.setOutputSettlingTimeOff(th.optInt("set", 0));
											pIOS.setOutputLeakAlertVolumeRawValue(th.optInt("max", Integer.MAX_VALUE));
										}
									}
								} else {
									JSONArray ths = objet.getJSONArray("thOff");
									for (int i = 0; i < ths.length(); i++) {
										JSONObject th = ths.optJSONObject(i);
										int index = th.optInt("index", -1);
										// Only index 0 is accepted here, matching the single entry
										// post sends in this layout.
										if ((index != -1) && (index < 1)) {
											InputOutputSettings pIOS = mProduct.inputsData.mInputs[j].getInputOutputsSettings(index);
											pIOS.setOutputSettlingTimeOff(th.optInt("set", 0));
											pIOS.setOutputLowRawValue(th.optInt("min", Integer.MAX_VALUE));
											pIOS.setOutputHighRawValue(th.optInt("max", Integer.MAX_VALUE));
										}
									}
								}
							}

						} else {
							break;
						}
					}
				}

				// Reached only when no section above threw.
				reponseCode = 200;
			}
		} catch (Exception e) {
		}

		return reponseCode;
	}

	/**
	 * GET and POST replies share one format, so both readers delegate to litReponse.
	 */
	@Override
	public int litReponseGET(String reponse) {
		return litReponse(reponse);
	}

	@Override
	public int litReponsePOST(String reponse) {
		return litReponse(reponse);
	}

}
