// Stand-in for Urban Airship's PushManager (urbanairship-core 9, not served by any registry
// here): whether user notifications are enabled, kept in the application's SharedPreferences.
package com.urbanairship.push

import android.content.Context

class PushManager(context: Context) {

    private val preferences = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE)

    var userNotificationsEnabled: Boolean
        get() = preferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false)
        set(value) {
            preferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, value).apply()
        }

    companion object {
        private const val KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled"
    }
}
