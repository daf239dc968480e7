/*
 * Holds one indexed step with a title and message, built from JSON by parseFromJson, where missing
 * keys give 0, empty strings or false; expanded is read from the same isCurrent key, so the
 * current step starts expanded.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class Preconization(
        var indexStep: Int,
        var title: String,
        var message: String,
        var isCurrent: Boolean,
        var expanded: Boolean)  {

    companion object {
        fun parseFromJson(jsonObject: JSONObject): Preconization {
            return Preconization(
                    jsonObject.optInt("index"),
                    jsonObject.optString("title"),
                    isCurrent = jsonObject.optBoolean("isCurrent"),
                    message = if (jsonObject.has("message")) jsonObject.optString("message") else "",
                    expanded = jsonObject.optBoolean("isCurrent")
            )
        }
    }
}
