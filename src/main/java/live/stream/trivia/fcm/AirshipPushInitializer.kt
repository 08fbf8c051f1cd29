package live.stream.trivia.fcm

import com.urbanairship.UAirship
import com.urbanairship.push.PushManager
import live.stream.trivia.QApp

object AirshipPushInitializer {

    fun initialize() {
        // takeOff must run before shared() is used.
        UAirship.takeOff(QApp.instance)

        val airship = UAirship.shared()

        val pushManager: PushManager = airship.pushManager

        // Enable user notifications.
        pushManager.userNotificationsEnabled = true

    }
}
