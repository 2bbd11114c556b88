/*
 * Owns the one thread pool that requests and downloads run on, plus the tasks given to it.
 * DownloadTask posts JSON to a Downloadable's URL and lets the Downloadable turn the answer into a
 * value. It tries makeResponse on the raw body first, and calls parseResponse with the status and
 * body only when that gives null. ContextTask reads the device's Android id.
 */
package util

import android.content.Context
import android.provider.Settings
import app.ad.core.ApiResponse
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** The shared executor that requests and downloads run on. */
class NendAdExecutor private constructor() {
    /**
     * A cached pool makes threads on demand and reuses idle ones, so concurrent tasks don't queue
     * behind one another.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun getExecutor(): ExecutorService = executor

    interface Downloadable<V> {
        fun getRequestUrl(): String

        fun makeResponse(entity: ByteArray): V?

        fun parseResponse(response: ApiResponse): V
    }

    /** Gives the device id. */
    class ContextTask(private val context: Context) : Callable<String?> {
        override fun call(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /** Posts the JSON to the downloadable's URL and makes the ad of the answer. */
    object DownloadTask {
        @JvmStatic
        fun <V> create(downloadable: Downloadable<V>, json: JSONObject?): Callable<V> = Callable {
            val connection = URL(downloadable.getRequestUrl()).openConnection() as HttpURLConnection
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.toString().toByteArray()) }
                val status = connection.responseCode
                // For status 400 and up the body comes from errorStream, which can be null. In
                // that case makeResponse gets an empty array while parseResponse still receives
                // the null.
                val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
                downloadable.makeResponse(body ?: ByteArray(0)) ?: downloadable.parseResponse(ApiResponse(status, body))
            } finally {
                // Runs even when writing, reading or parsing throws, and the throw still leaves
                // call().
                connection.disconnect()
            }
        }
    }

    companion object {
        private val instance = NendAdExecutor()

        @JvmStatic
        fun getInstance(): NendAdExecutor = instance
    }
}
