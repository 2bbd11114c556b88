package app.ad.core

import android.content.Context
import android.net.ConnectivityManager

/** Reads the active network from the system's ConnectivityManager. One shared instance. */
@Suppress("DEPRECATION")
class NetworkChecker private constructor() {
    private var connectivity: ConnectivityManager? = null

    fun isInitialized(): Boolean = connectivity != null

    fun initialize(context: Context) {
        connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // -1 when there is no active network
    fun getConnectionType(): Int = connectivity?.activeNetworkInfo?.type ?: -1

    fun isActive(): Boolean = connectivity?.activeNetworkInfo?.isConnected == true

    companion object {
        private val instance = NetworkChecker()

        @JvmStatic
        fun getInstance(): NetworkChecker = instance
    }
}
