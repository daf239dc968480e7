/*
 * Reads name, code and sold once at construction; missing keys give empty strings or false.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class WaterairProduct (jsonObject: JSONObject)  {

    val name: String = jsonObject.optString("name")
    val code: String = jsonObject.optString("code")
    val sold: Boolean = jsonObject.optBoolean("sold")
}
