/*
 * Wraps platform services for device tasks: telling a real device from an emulator by build
 * properties, deriving a hashed device ID from the Android ID, a short vibration, and hiding the
 * keyboard. The methods are independent and share no state. Only the emulator check reads the user
 * session, for its dev bypass.
 */
package live.stream.trivia.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import live.stream.trivia.QApp
import live.stream.trivia.session.UserSession
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID

object DeviceChecker {
    /** True unless the app runs on an emulator without the dev bypass enabled. */
    fun isEmulator(): Boolean {
        // Either signal marks an emulator, and then only the dev bypass decides the result; any
        // other device returns true.
        if (isGenericBuild() || isX86Abi()) {
            return UserSession.isDevBypassEnabled()
        }
        return true
    }

    private fun isGenericBuild(): Boolean {
        return when {
            Build.FINGERPRINT.startsWith("generic") -> true
            Build.FINGERPRINT.startsWith("unknown") -> true
            Build.MODEL.contains("google_sdk") -> true
            Build.MODEL.contains("Emulator") -> true
            Build.MODEL.contains("Android SDK built for x86") -> true
            Build.MANUFACTURER.contains("Genymotion") -> true
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") -> true
            "google_sdk" == Build.PRODUCT -> true
            else -> false
        }
    }

    private fun isX86Abi(): Boolean {
        // Only the first listed ABI, the device's preferred one, is checked.
        return Build.SUPPORTED_ABIS[0].contains("x86")
    }

    fun getDeviceId(): String {
        val androidId =
            Settings.Secure.getString(QApp.context.contentResolver, Settings.Secure.ANDROID_ID)
        try {
            // A missing, empty or hard-coded excluded ID gives an empty string instead of a UUID.
            if (androidId == null || "9774d56d682e549c"
                == androidId || androidId == "") {
                return ""
            } else {
                // A name-based UUID built from the ID's bytes is the same on every call for the
                // same ID.
                return UUID.nameUUIDFromBytes(androidId.toByteArray(charset("utf8"))).toString()
            }
        } catch (e: UnsupportedEncodingException) {
            return ""
        }

    }

    fun vibrate(context: Context) {
        // Both branches vibrate once for 150 ms; VibrationEffect exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                VibrationEffect.createOneShot(
                    150,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(150)
        }
    }

    /** Hides the soft keyboard from the activity's window, whichever view has the focus. */
    fun dismissKeyboard(activity: Activity) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}
