/*
 * Keeps one process-wide folder for ad videos and downloads videos into it. getInstance builds the
 * single instance from the first context's cache directory, and later contexts are ignored.
 * getCacheFile resolves a name against the current folder, so updateCacheDirectory redirects every
 * later lookup. download writes only to the file it is handed and settles with the same ad.
 */
package app.ad.provider

import android.content.Context
import entity.BaseVideoAd
import exception.AdLoadException
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.Callable
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import promise.Promise
import promise.PromiseLite
import util.NendAdExecutor

/** The app's video cache: a folder under its cache directory, until updateCacheDirectory moves it. */
class AdCacheManager private constructor(context: Context) {
    private var directory = File(context.cacheDir, "ad")

    fun updateCacheDirectory(path: String?) {
        directory = File(path)
    }

    fun getCacheFile(name: String): File = File(directory, name)

    /** Downloads the ad's video into the file on the shared executor. */
    fun <V : BaseVideoAd> download(ad: V, context: Context, name: String, file: File): Promise<V> =
        PromiseLite.create(NendAdExecutor.getInstance().getExecutor(), Callable {
            try {
                file.parentFile?.mkdirs()
                // Streams the video straight from the ad's URL into the file.
                URL(ad.videoUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                ad
            } catch (exception: IOException) {
                // An empty videoUrl makes URL throw MalformedURLException, which is an
                // IOException, so that case also rejects with FAILED_AD_DOWNLOAD.
                throw AdLoadException(NendVideoAdClientError.FAILED_AD_DOWNLOAD)
            }
        })

    companion object {
        private var instance: AdCacheManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AdCacheManager =
            instance ?: AdCacheManager(context.applicationContext).also { instance = it }
    }
}
