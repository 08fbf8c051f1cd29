package live.stream.trivia.fcm

import android.app.Application
import com.urbanairship.UAirship
import com.urbanairship.push.PushManager
import live.stream.trivia.QApp

object AirshipPushInitializer {

    fun initialize() {
        // takeOff must run before shared() is used, and QApp.instance must be an Application for
        // this cast.
        UAirship.takeOff(QApp.instance as Application)

        val airship = UAirship.shared()

        val pushManager: PushManager = airship.pushManager

        // Enable user notifications.
        pushManager.userNotificationsEnabled = true

    }
}
