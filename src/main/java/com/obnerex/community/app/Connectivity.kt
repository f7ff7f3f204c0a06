package com.obnerex.community.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

enum class Connectivity {
    Connected,
    Disconnected
}

/**
 * The state of the default network: the current one first, then each change while collected.
 * Below Android N there is no default network callback, so only the current state is given.
 */
fun Application.networkConnectivityFlow(): Flow<Connectivity> = callbackFlow {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Suppress("DEPRECATION")
    val connected = manager.activeNetworkInfo?.isConnected == true
    // The current state goes first. Repeats are dropped later by distinctUntilChanged.
    trySend(if (connected) Connectivity.Connected else Connectivity.Disconnected)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trySend(Connectivity.Connected)
        }

        override fun onLost(network: Network) {
            // Loss of the default network. A switch to another network reports onAvailable after
            // this.
            trySend(Connectivity.Disconnected)
        }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        manager.registerDefaultNetworkCallback(callback)
        // The callback is unregistered when collection ends.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    } else {
        // This keeps the flow open after its one value, so collection does not complete.
        awaitClose()
    }
}.distinctUntilChanged()
