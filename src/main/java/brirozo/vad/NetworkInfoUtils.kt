/*
 * Reads network facts from the platform on each call and keeps no state between calls.
 * getIpV4Address returns the first non-loopback IPv4 address found on an interface that is up.
 * getConnectionType and getOperatorType each map a system value onto a small code. Whenever a
 * service, a network or a value is missing, the result is null or 0.
 */
package brirozo.vad

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Network facts for the ad requests: the device's IPv4 address, the connection type
 * (0 unknown/none, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G, 6 ethernet, 7 other mobile) and the operator
 * (0 unknown, 1 China Mobile, 2 China Unicom, 3 China Telecom) from the SIM's MCC+MNC.
 */
object NetworkInfoUtils {

    @JvmStatic
    fun getIpV4Address(): String? {
        try {
            // getNetworkInterfaces may return null, and the elvis then returns null. Interfaces
            // are walked in enumeration order, so when several qualify the first matching address
            // wins.
            for (ni in NetworkInterface.getNetworkInterfaces() ?: return null) {
                if (ni.isLoopback || !ni.isUp) continue
                for (address in ni.inetAddresses) {
                    if (address is Inet4Address && !address.isLoopbackAddress) return address.hostAddress
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a SocketException, is printed and ends in null, the same result
            // as finding no address.
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun getConnectionType(context: Context?): Int {
        // A null context or a missing service gives 0, the same code as no connection.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return 0
        val info = cm.activeNetworkInfo
        // A missing or disconnected active network also gives 0, which callers cannot tell apart
        // from an unknown type.
        if (info == null || !info.isConnected) return 0
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> 1
            ConnectivityManager.TYPE_ETHERNET -> 6
            // Mobile networks are graded by subtype, so LTE gives 4. Any subtype not listed,
            // including an unknown one, falls to 7.
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 2
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> 4
                TelephonyManager.NETWORK_TYPE_NR -> 5
                else -> 7
            }
            else -> 0
        }
    }

    @JvmStatic
    fun getOperatorType(context: Context?): Int {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return 0
        // A null simOperator is treated as an empty string, and like any unlisted code it gives 0.
        return when (tm.simOperator ?: "") {
            "46000", "46002", "46004", "46007", "46008" -> 1
            "46001", "46006", "46009" -> 2
            "46003", "46005", "46011" -> 3
            else -> 0
        }
    }
}
