/*
 * Builds an agency from a server JSON object, reading each field leniently and turning its nested
 * product array into WaterairProduct objects.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class Agency(jsonObject: JSONObject) {
    /**
     * Missing keys give an empty string here and false for the boolean fields below, so partial
     * JSON still constructs.
     */
    val name: String = jsonObject.optString("name")
    val type: String = jsonObject.optString("type")
    val country: String = jsonObject.optString("country")
    val email: String = jsonObject.optString("email")
    val isEnabled: Boolean = jsonObject.optBoolean("enable")
    val useSSO: Boolean = jsonObject.optBoolean("useSSO")
    val isPublic: Boolean = jsonObject.optBoolean("isPublic")
    val createdAt: String = jsonObject.optString("createdAt")
    val updatedAt: String = jsonObject.optString("updatedAt")
    val id: String = jsonObject.optString("id")

    lateinit var products: List<WaterairProduct>

    init {
        if(jsonObject.has("products")){
            val productsJSON = jsonObject.optJSONArray("products")
            // If the key holds something other than an array, the length is treated as 0 and
            // products ends up empty.
            products = (0 until (productsJSON?.length() ?: 0))
                .map { productsJSON.optJSONObject(it) }
                .map { WaterairProduct(it) }
        } else {
            products = arrayListOf()
        }
    }
}
