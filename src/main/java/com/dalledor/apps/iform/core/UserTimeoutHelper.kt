/*
 * Records the login time in shared preferences and later checks whether a given interval has
 * passed since then.
 */
package com.dalledor.apps.iform.core

import com.dalledor.apps.iform.core.repositories.RepositoriesObject

object UserTimeoutHelper {


    fun saveUserLoginTime(){
        RepositoriesObject.getSharedPreferenceRepository().
        savePreference("user_login_time", System.currentTimeMillis())
    }

    /**
     * Returns false when the interval or the saved time isn't positive; a login at 1000 with an
     * interval of 500 turns true only after 1500.
     */
    fun timeoutIntervalElapsed(intervalMillis:Long):Boolean{
        var result = false
        if (intervalMillis > 0L) {
            val startMillis =  RepositoriesObject.getSharedPreferenceRepository().getLong("user_login_time")
            if (startMillis > 0L) {
                if (System.currentTimeMillis() > (startMillis + intervalMillis)) {
                    result = true
                }
            }
        }
        return result
    }


}
