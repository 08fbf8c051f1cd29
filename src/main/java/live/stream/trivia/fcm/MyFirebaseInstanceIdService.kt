/*
 * Handles Firebase instance ID token refreshes by caching the new token in UserSession. When
 * DeviceChecker returns a non-empty device id, it also sends a Device registration to the API on
 * an io thread. A null token is ignored.
 */
package live.stream.trivia.fcm

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import live.stream.trivia.QApp
import live.stream.trivia.data.Device
import live.stream.trivia.session.UserSession
import live.stream.trivia.util.DeviceChecker

class MyFirebaseInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {

        // Get updated InstanceID token.
        val refreshedToken: String? = FirebaseInstanceId.getInstance().token
        if (refreshedToken != null) {
            Log.d(logTag, "Refreshed token: $refreshedToken")

            // Send the Instance ID token to the app server.
            sendTokenToServer(refreshedToken)
        }
    }

    // Stores the token and registers the device once a device id is available.
    private fun sendTokenToServer(token: String) {
        // Stored before the device id check, so the session keeps the token even when registration
        // is skipped below.
        UserSession.pushToken = token

        val deviceId = DeviceChecker.getDeviceId()

        if (UserSession.pushToken != null && deviceId.isNotEmpty()) {
            val device = Device(deviceId, token = token, firebaseRegistrationToken = token)

            // The call is subscribed without handlers, so neither the response nor any error is
            // acted on here.
            QApp.apiService.registerDevice(device)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe()
        }
    }

    companion object {
        private var logTag = "FirebaseMessageService"
    }
}
