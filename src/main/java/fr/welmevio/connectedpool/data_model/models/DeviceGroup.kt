/*
 * Holds a group of products tied to one place: remote and owner ids, product serial numbers, a
 * location label with coordinates, and weather JSON. Serials are resolved through the DataManager
 * singleton on each getProducts call, so only devices it knows at that moment are listed or
 * encoded. jsonEncode and jsonDecode carry serials on the wire, while the IJC pair writes idIJC
 * values and reads platform ids back into serials.
 */
package fr.welmevio.connectedpool.data_model.models

import android.location.Address

import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import org.json.JSONArray
import org.json.JSONObject

open class DeviceGroup {

    var remoteIdentifier: String = ""
    var ownerIdentifier: String = ""
    var productsSerialNumbers: ArrayList<String> = ArrayList()
    var locationLabel: String = ""

    // Double.MAX_VALUE marks an unset coordinate
    var latitude: Double = Double.MAX_VALUE
    var longitude: Double = Double.MAX_VALUE

    var dailyWeather: JSONObject? = null
    var hourlyWeather: JSONObject? = null
    var weeklyWeather: JSONObject? = null

    private var products: ArrayList<Product> = ArrayList()

    companion object {
        // Maps a weather icon id to a fixed one-character string; ids in one branch share it, and
        // any unlisted id, such as 9, 27 or anything above 44, gets the else string.
        fun getWeatherIconString(weatherIconId: Int): String {
            return when (weatherIconId) {
                1, 2 -> "\uf00d"
                3, 4 -> "\uf00c"
                5 -> "\uf0b6"
                6, 7 -> "\uf002"
                8 -> "\uf07d"
                11 -> "\uf003"
                12, 13, 14 -> "\uf009"
                15, 16, 17 -> "\uf010"
                19, 22 -> "\uf01b"
                20, 21, 23 -> "\uf00a"
                24 -> "\uf076"
                25 -> "\uf0b5"
                26, 18 -> "\uf019"
                29 -> "\uf017"
                30 -> "\uf055"
                31 -> "\uf053"
                32 -> "\uf021"
                33, 34 -> "\uf02e"
                35, 36 -> "\uf083"
                37 -> "\uf031"
                38 -> "\uf080"
                39, 40 -> "\uf029"
                41, 42 -> "\uf02d"
                43, 44 -> "\uf02a"
                else -> "\uf07b"
            }
        }
    }

    fun setProducts(products: ArrayList<Product>) {
        this.products = products
    }

    /**
     * Builds a fresh list on each call by resolving every non-empty serial through DataManager and
     * dropping those it cannot resolve: serials A and B with only A known give one product.
     */
    fun getProducts(): ArrayList<Product> {
        val result = arrayListOf<Product>()

        result.addAll(productsSerialNumbers.filter {
            it.isNotEmpty() && DataManager.getInstance().getDevice(it) != null
        }.map { DataManager.getInstance().getDevice(it) })

        return result
    }


    open fun getLocationString(address: Address): String {
        var result = ""
        // maxAddressLineIndex is -1 for an address without lines, which gives an empty range and
        // an empty string; lines A and B give "A, B".
        for (addressLineNumber in 0..address.maxAddressLineIndex) {
            result += address.getAddressLine(addressLineNumber)
            if (addressLineNumber < address.maxAddressLineIndex) result += ", "
        }
        return result
    }

    open fun getLocationStringWithoutFirst(address: Address): String {
        var result = ""
        // Starting at 1 skips the first line: lines A, B, C give "B, C", and an address with one
        // line or none gives an empty string.
        for (addressLineNumber in 1..address.maxAddressLineIndex) {
            result += address.getAddressLine(addressLineNumber)
            if (addressLineNumber < address.maxAddressLineIndex) result += ", "
        }
        return result
    }


    open fun setLocation(address: Address) {
        this.locationLabel = this.getLocationString(address)
        this.latitude = address.latitude
        this.longitude = address.longitude
    }

    /**
     * A location counts as set only when the label is non-empty and neither coordinate is still
     * Double.MAX_VALUE; both encoders write the address fields only then.
     */
    fun isLocationSet(): Boolean {
        if (this.locationLabel.isEmpty()) {
            return false
        }
        if (this.latitude == Double.MAX_VALUE) {
            return false
        }
        if (this.longitude == Double.MAX_VALUE) {
            return false
        }
        return true
    }

    open fun jsonEncode(json: JSONObject) {
        try {
            if (remoteIdentifier.isNotEmpty()) {
                json.put("id", remoteIdentifier)
            }
            if (ownerIdentifier.isNotEmpty()) {
                json.put("owner", ownerIdentifier)
            }

            val modules: ArrayList<String> = arrayListOf()
            // Only serials of products DataManager currently resolves are written, and an empty
            // "modules" array is still put when there are none.
            modules.addAll(getProducts().filter { it.manufacturerData.sn.isNotEmpty() && DataManager.getInstance().getDevice(it) != null }.map { it.manufacturerData.sn })
            json.put("modules", JSONArray(modules))

            if (isLocationSet()) {
                json.put("address", locationLabel)
                json.put("latitude", latitude)
                json.put("longitude", longitude)
            }

        } catch (e: Exception) {
            
        }
    }

    open fun jsonDecode(jsonRepresentation: JSONObject) {
        // optString gives an empty string for a missing key, so an absent id or owner clears the
        // previous value.
        this.remoteIdentifier = jsonRepresentation.optString("id")
        this.ownerIdentifier = jsonRepresentation.optString("owner")

        // Rebuilds the list from scratch; a missing or non-array "modules" makes getJSONArray
        // throw, and the catch leaves an empty list. Empty strings are skipped, while serials
        // DataManager does not know are kept.
        this.productsSerialNumbers = try {
            this.productsSerialNumbers = ArrayList()
            val modules: JSONArray = jsonRepresentation.getJSONArray("modules")
            (0 until modules.length()).forEach {
                val module = modules.getString(it)
                if (module.isNotEmpty()) {
                    this.productsSerialNumbers.add(module)
                }
            }
            this.productsSerialNumbers
        } catch (e: Exception) {
            arrayListOf()
        }

        this.locationLabel = jsonRepresentation.optString("address")
        // Missing coordinates fall back to Double.MAX_VALUE, so such a decoded group reports
        // isLocationSet false.
        this.latitude = jsonRepresentation.optDouble("latitude", Double.MAX_VALUE)
        this.longitude = jsonRepresentation.optDouble("longitude", Double.MAX_VALUE)
    }

    open fun jsonIJCEncode(json: JSONObject) {
        if (remoteIdentifier.isNotEmpty()) {
            json.put("id", remoteIdentifier)
        }
        if (ownerIdentifier.isNotEmpty()) {
            json.put("owner", ownerIdentifier)
        }

        val modules = JSONArray()
        // Writes each product's idIJC instead of its serial, skipping products whose idIJC is
        // empty.
        getProducts().filter { it.manufacturerData.idIJC.isNotEmpty() }.forEach { modules.put(it.manufacturerData.idIJC) }
        json.put("modules", modules)

        if (isLocationSet()) {
            json.put("address", locationLabel)
            json.put("latitude", latitude)
            json.put("longitude", longitude)
        }
    }

    /**
     * Modules are read as objects with an "id", resolved by platform id and stored as that
     * device's serial; entries that are not objects, have no id or name an unknown device are
     * dropped.
     */
    open fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        this.remoteIdentifier = jsonRepresentation.optString("id")
        this.ownerIdentifier = jsonRepresentation.optString("owner")

        this.productsSerialNumbers = try {
            this.productsSerialNumbers = ArrayList()
            val modules: JSONArray = jsonRepresentation.getJSONArray("modules")
            (0 until modules.length()).forEach {
                val module = modules.optJSONObject(it)
                module?.let {
                    val deviceId = module.optString("id")
                    if (deviceId.isNotEmpty() && DataManager.getInstance().getDeviceWithPlatformId(deviceId) != null) {
                        this.productsSerialNumbers.add(DataManager.getInstance().getDeviceWithPlatformId(deviceId).manufacturerData.sn)
                    }
                }
            }
            this.productsSerialNumbers
        } catch (e: Exception) {
            arrayListOf()
        }

        this.locationLabel = jsonRepresentation.optString("address")
        this.latitude = jsonRepresentation.optDouble("latitude", Double.MAX_VALUE)
        this.longitude = jsonRepresentation.optDouble("longitude", Double.MAX_VALUE)
    }

    /**
     * Copies by an encode and decode round trip, so weather objects and unresolvable serials are
     * lost, and the result is always a base DeviceGroup even when this is a subclass.
     */
    open fun clone(): DeviceGroup? {
        val json = JSONObject()
        this.jsonEncode(json)
        val group = DeviceGroup()
        group.jsonDecode(json)
        return group
    }

    open fun copyFieldsTo(other: DeviceGroup) {
        other.remoteIdentifier = this.remoteIdentifier
        other.ownerIdentifier = this.ownerIdentifier
        // A new list keeps later serial edits apart, while the weather objects below stay shared
        // by reference.
        other.productsSerialNumbers = ArrayList(this.productsSerialNumbers)
        other.locationLabel = this.locationLabel
        other.latitude = this.latitude
        other.longitude = this.longitude
        other.dailyWeather = this.dailyWeather
        other.hourlyWeather = this.hourlyWeather
        other.weeklyWeather = this.weeklyWeather
    }
}
