/*
 * Sorts the device's current network into a coarse Connection for events. Each property reads the
 * active NetworkInfo from the connectivity service afresh, so nothing is cached and values hold
 * only at the moment of access; connection goes on to map a Wi-Fi or Ethernet type directly and a
 * mobile type through its TelephonyManager subtype.
 */
@file:Suppress("DEPRECATION") // NetworkInfo is the one view of the network on every API level

package com.obnerex.community.ailtn

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reads the current network from the platform's connectivity service on each access.
 */
@Singleton
class NetworkConnectivity @Inject constructor(private val application: Application) {

    enum class Connection { Unknown, NoConnection, WiFi, TwoG, ThreeG, FourG }

    /**
     * Null when the service or an active network is missing; callers then see no connection.
     */
    private val activeNetwork: NetworkInfo?
        get() = (application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
            ?.activeNetworkInfo

    val isConnected: Boolean
        get() = activeNetwork?.isConnected == true

    val connection: Connection
        get() {
            // An active network that is not yet connected counts as NoConnection, as it does for
            // isConnected.
            val network = activeNetwork?.takeIf { it.isConnected } ?: return Connection.NoConnection
            return when (network.type) {
                ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> Connection.WiFi
                // Mobile only: for example an LTE subtype gives FourG, and an unlisted subtype
                // gives Unknown.
                ConnectivityManager.TYPE_MOBILE -> mobileConnection(network.subtype)
                else -> Connection.Unknown
            }
        }

    /**
     * The subtype is a TelephonyManager network type; 5G (NR) reports as the fastest known, 4G.
     */
    private fun mobileConnection(networkType: Int) = when (networkType) {
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> Connection.TwoG
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> Connection.ThreeG
        // IWLAN, mobile data carried over Wi-Fi, is counted with LTE.
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN,
        TelephonyManager.NETWORK_TYPE_NR -> Connection.FourG
        else -> Connection.Unknown
    }
}
