/*
 * Models a garden device group that refers to its pools only by remote identifier and resolves
 * them through the DataManager singleton when they are read. Two JSON formats are handled: the
 * local one stores pools as an array of identifier strings, and the IJC one stores them as objects
 * with an id field. Decoding replaces the identifier list and falls back to an empty list on any
 * parse error. Cloning round-trips through the local encoding.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONArray
import org.json.JSONObject

class ConnectedGarden : DeviceGroup() {

    /**
     * Holds the garden's pool membership; the connectedPools getter skips empty entries and any
     * identifier the DataManager does not know.
     */
    private var connectedPoolRemoteIdentifiers = arrayListOf<String>()

    // Always resolved from the remote identifiers through the DataManager
    var connectedPools: ArrayList<ConnectedPool> = arrayListOf()
        get() = connectedPoolRemoteIdentifiers.filter{it.isNotEmpty() && DataManager.getInstance().getConnectedPool(it) != null}.mapTo(arrayListOf()){DataManager.getInstance().getConnectedPool(it)}


    fun getConnectedPoolRemoteIdentifiers(): ArrayList<String> {
        return connectedPoolRemoteIdentifiers
    }

    fun setConnectedPoolRemoteIdentifiers(connectedPoolRemoteIdentifiers: ArrayList<String>) {
        this.connectedPoolRemoteIdentifiers = connectedPoolRemoteIdentifiers
    }

    override fun jsonEncode(json: JSONObject) {
        super.jsonEncode(json)

        try {
            // Writes the resolved pools, so identifiers whose pool the DataManager no longer holds
            // are left out of the output.
            json.put("pools", JSONArray(connectedPools.filter {it.remoteIdentifier.isNotEmpty() }.mapTo(arrayListOf()) { it.remoteIdentifier }))
        } catch (e: Exception) {
        }
    }

    override fun jsonDecode(jsonRepresentation: JSONObject) {
        super.jsonDecode(jsonRepresentation)

        try {
            connectedPoolRemoteIdentifiers = arrayListOf<String>()
            val connectedPools = jsonRepresentation.getJSONArray("pools")
            for (i in 0 until connectedPools.length()) {
                val connectedPoolRemoteIdentifier = connectedPools.getString(i)
                if (connectedPoolRemoteIdentifier.isNotEmpty()) {
                    connectedPoolRemoteIdentifiers.add(connectedPoolRemoteIdentifier)
                }
            }
        } catch (e: Exception) {
            connectedPoolRemoteIdentifiers = arrayListOf<String>()
        }

    }

    override fun jsonIJCEncode(json: JSONObject) {
        super.jsonIJCEncode(json)

        // Unlike jsonEncode, there is no try block here, so a failure propagates to the caller.
        json.put("pools", JSONArray(connectedPools.filter {it.remoteIdentifier.isNotEmpty() }.mapTo(arrayListOf()) { it.remoteIdentifier }))
    }

    override fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        super.jsonIJCDecode(jsonRepresentation)

        try {
            connectedPoolRemoteIdentifiers = arrayListOf<String>()
            val connectedPools = jsonRepresentation.getJSONArray("pools")
            for (i in 0 until connectedPools.length()) {
                val jsonConnectedPool = connectedPools.getJSONObject(i)
                // A pool is kept only if the DataManager already has it; for example, ids [a, b]
                // with only a known yield [a].
                if (DataManager.getInstance().getConnectedPool(jsonConnectedPool.getString("id")) != null) {
                    connectedPoolRemoteIdentifiers.add(jsonConnectedPool.getString("id"))
                }
            }
        } catch (e: Exception) {
            connectedPoolRemoteIdentifiers = arrayListOf<String>()
        }

    }

    override fun clone(): ConnectedGarden {
        val json = JSONObject()
        jsonEncode(json)

        // The copy is rebuilt from JSON, so it carries only what jsonEncode writes, including the
        // filtered pool list.
        return DataManager.getInstance().initConnectedGardenFromJSON(json)
    }

    fun copyFieldsTo(garden: ConnectedGarden) {
        super.copyFieldsTo(garden)

        // The list is copied, so later additions or removals on either garden's list do not affect
        // the other.
        garden.connectedPoolRemoteIdentifiers = ArrayList(connectedPoolRemoteIdentifiers)
    }

    // region Product
    fun getRelayProduct(): Product? = getProducts().firstOrNull{it.isRelayProduct}

    /**
     * Keeps the products whose manufacturer type appears in Product's watering types; the lighting
     * variant below works the same way.
     */
    fun getWateringProducts(): ArrayList<Product> = getProducts().filterTo(ArrayList()){Product.getWateringTypes().contains(it.manufacturerData.mType)}
    fun getLightingProducts(): ArrayList<Product> = getProducts().filterTo(ArrayList()){Product.getLightingTypes().contains(it.manufacturerData.mType)}
    // endregion
}
