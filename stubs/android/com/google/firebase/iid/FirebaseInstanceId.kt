// Stand-in for Firebase Instance ID's FirebaseInstanceId (firebase-iid 17, not served by any
// registry here), a push service: the token is created once per install and kept in the
// application's SharedPreferences.
package com.google.firebase.iid

import android.content.Context
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** This install's token. */
    val token: String?
        get() = synchronized(this) {
            val preferences = currentApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            preferences.getString(KEY_TOKEN, null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
        }

    companion object {
        private const val PREFERENCES = "com.google.android.gms.appid"
        private const val KEY_TOKEN = "token"

        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance

        /**
         * The running application, as the framework's ActivityThread knows it (the library finds it
         * through FirebaseApp, which its ContentProvider sets up).
         */
        private fun currentApplication(): Context =
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
                        ?: throw IllegalStateException("No application is running")
    }
}
