package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Callable

object AdLogger {
    const val TAG = "AdLoader"

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }
}

/** Logs each tracking event; there is no tracking server. */
object EventTracker {
    @JvmStatic
    fun send(name: String, value: Any?) {
        Log.d(AdLogger.TAG, "$name: $value")
    }
}

object BitmapDownloadTask {
    /** Gives the image at the URL decoded, or null when it can't be read. */
    @JvmStatic
    fun create(url: String): Callable<Bitmap?> = Callable {
        try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (exception: IOException) {
            null
        }
    }
}

object HashUtils {
    /** The SHA-256 digest of the text, in hex. */
    @JvmStatic
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
