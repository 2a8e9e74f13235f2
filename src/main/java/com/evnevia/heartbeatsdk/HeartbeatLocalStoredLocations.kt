/*
 * Stores locations for one user in SharedPreferences as Gson JSON, under keys "1" to "count". The
 * "count" entry holds how many are stored.
 */
package com.evnevia.heartbeatsdk

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class HeartbeatLocalStoredLocations(private val userId: Long): LocalLocationRepository {

    private val FILE_NAME = "heartbeat_locations"

    /**
     * Loaded lazily, so init only has to run before first use. Without it, this throws with
     * SDK_NOT_INITIALIZED. For userId 42 the file is "42_heartbeat_locations".
     */
    private val localStorage: SharedPreferences by lazy {
        val appContext = requireNotNull(Heartbeat.application) { Heartbeat.SDK_NOT_INITIALIZED }
        appContext.getSharedPreferences("$userId"+"_${FILE_NAME}", Context.MODE_PRIVATE)
    }

    override suspend fun deleteAll() {
        // Clears every key, then sets count back to 0.
        val editor = localStorage.edit().clear().putInt("count", 0)
        editor.apply()
    }

    override suspend fun getAll(): List<Location> {
        val count = localStorage.getInt("count", 0)
        var locationList: MutableList<Location> = mutableListOf()
        // A missing or zero count gives an empty list.
        if (count >= 1) {
            for(item: Int in 1..count) {
                val locationJson = localStorage.getString("$item", "")
                val location = Gson().fromJson<Location>(locationJson, Location::class.java)
                locationList.add(location)
            }
        }
        return locationList
    }

    override suspend fun saveLocation(location: Location) {
        val locationJson = Gson().toJson(location)
        val count = localStorage.getInt("count", 0)

        val editor = localStorage.edit()
        // Appends to the end: with count 2, the location goes under "3" and count becomes 3.
        editor.putString("${count + 1}", locationJson)
        editor.putInt("count", count + 1)
        editor.apply()
    }
}
