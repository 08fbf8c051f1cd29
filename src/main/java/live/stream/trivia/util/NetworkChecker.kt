/*
 * Decides whether the device has a connection fast enough to use. The active network's info from
 * the connectivity service must exist, be connected and pass the type and subtype check in
 * isUsable.
 */
package live.stream.trivia.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object NetworkChecker {

    /**
     * Null when the device has no active network.
     */
    fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    fun isNetworkConnected(context: Context): Boolean {
        val networkInfo = getActiveNetworkInfo(context)
        // The null check short-circuits before isConnected and the type check read the info.
        return networkInfo != null && networkInfo.isConnected && isUsable(networkInfo.type, networkInfo.subtype)
    }

    /**
     * Wi-Fi always passes. Mobile passes only for the listed fast subtypes; slow, unknown and
     * unlisted subtypes fail, and so does every other network type.
     */
    fun isUsable(type: Int, subType: Int): Boolean {
        when (type) {
            ConnectivityManager.TYPE_MOBILE -> {
                when (subType) {
                    // Not reliable (SLOW) connection types.
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_UNKNOWN -> return false
                    // Reliable (FAST) connection types.
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_LTE,
                    TelephonyManager.NETWORK_TYPE_UMTS -> return true
                    // Not mapped (UNKNOWN).
                    else -> return false
                }
            }
            // Wi-Fi is accepted without checking the subtype.
            ConnectivityManager.TYPE_WIFI -> return true
            // Not mapped (UNKNOWN).
            else -> return false
        }

    }
}
