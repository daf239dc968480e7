/*
 * Wraps a user's JSON and answers permission and consent questions from it on every read, without
 * caching. Three checks scan the "userGroups" array for one group code each; they return false
 * when the array is missing and skip entries that are not objects. needsToConsentDataUsage
 * compares the accepted condition version with the current one held by DataManager.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.DataManager

import org.json.JSONObject

class User (val jsonRepresentation: JSONObject)  {

    val hasMaintenanceRights: Boolean
        get() {
            try {
                val userGroups = this.jsonRepresentation.getJSONArray("userGroups")
                (0 until userGroups.length()).forEach {
                    val userGroup = userGroups.optJSONObject(it)
                    if (userGroup != null) {
                        if (userGroup.optString("code") == "bluetooth-module-maintenance") {
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return false
        }

    val hasCellularRights: Boolean
        get() {
            try {
                val userGroups = this.jsonRepresentation.getJSONArray("userGroups")
                (0 until userGroups.length()).forEach {
                    val userGroup = userGroups.optJSONObject(it)
                    if (userGroup != null) {
                        if (userGroup.optString("code") == "cellular-bst-maintenance") {
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return false
        }

    fun isProfessional(): Boolean {
        try {
            val userGroups = this.jsonRepresentation.getJSONArray("userGroups")
            (0 until userGroups.length()).forEach {
                val userGroup = userGroups.optJSONObject(it)
                if (userGroup != null) {
                    if (userGroup.optString("code") == "professional") {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Returns null when "agency" is missing or not an object, or when building Agency throws.
     */
    fun getAgency(): Agency? {
        try {
            val jsonAgency = this.jsonRepresentation.getJSONObject("agency")
            return Agency(jsonAgency)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * A missing "personalDataUsage" object yields true before the current version is even checked;
     * after that, an empty current version yields false. Otherwise a missing accepted version also
     * yields true, and two present versions are compared as strings: current "2" against accepted
     * "1" gives true, while equal ones give false.
     */
    fun needsToConsentDataUsage(): Boolean {
        try {
            val personalDataUsage = this.jsonRepresentation.getJSONObject("personalDataUsage")

            val dataManager = DataManager.getInstance()
            val conditionVersion: String = dataManager.getDataUsageCondition().optString("version", "")

            return if (conditionVersion.isNotEmpty()) {
                val acceptedVersion = personalDataUsage.getString("conditionVersion")
                conditionVersion != acceptedVersion

            } else {
                false

            }

        } catch (e: Exception) {
        }
        return true
    }
}
