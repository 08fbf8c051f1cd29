// Stand-in for Urban Airship's UAirship (urbanairship-core 9, not served by any registry here), a
// push service: takeOff with the Application, then shared() and its PushManager.
package com.urbanairship

import android.app.Application
import com.urbanairship.push.PushManager

class UAirship private constructor(private val application: Application) {

    val pushManager = PushManager(application)

    companion object {
        private var sharedAirship: UAirship? = null

        /** A second takeOff with the same Application is ignored, as in the library. */
        @JvmStatic
        @Synchronized
        fun takeOff(application: Application) {
            if (sharedAirship?.application !== application) {
                sharedAirship = UAirship(application)
            }
        }

        @JvmStatic
        @Synchronized
        fun shared(): UAirship = sharedAirship ?: throw IllegalStateException("Take off must be called before shared()")
    }
}
