/*
 * Runs one Robolectric test that starts AdServer, loads each ad kind through the loaders and
 * prints where each video was cached. Each await idles the main looper until its promise settles.
 * AdServer refuses the second interstitial's spot 0 with 400, so the result is the full-board ad
 * of fallback spot 3. The native request has a click option, so AdServer adds a thumbnail URL, and
 * the run expects that thumbnail in BitmapCache.
 */
import adserver.AdServer
import app.ad.await
import app.ad.provider.AdCacheManager
import app.ad.provider.FullBoardAdLoader
import app.ad.provider.NativeVideoAdLoader
import app.ad.provider.RewardedVideoAdLoader
import cache.BitmapCache
import entity.BaseVideoAd
import net.nend.android.NendAdFullBoard
import net.nend.android.NendAdNativeVideo.VideoClickOption
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.HashUtils

/** Loads each kind of ad from the ad server stand-in, as an app would, and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()

    private fun print(kind: String, ad: BaseVideoAd) {
        // Finds the video under its SHA-256 hex name, as the tests do.
        val file = AdCacheManager.getInstance(app).getCacheFile(HashUtils.hash(ad.videoUrl))
        // length() gives 0 for an absent file, so a missing download prints 0 bytes instead of
        // failing.
        println("$kind: ${ad.videoUrl}, cached in $file (${file.length()} bytes)")
    }

    @Test
    fun run() {
        AdServer.start()
        print("rewarded", RewardedVideoAdLoader(app).loadRewardedVideo(1, "key", null, null).await().first!!)
        val fullBoard = FullBoardAdLoader(app)
        print("interstitial", fullBoard.loadWithFallback(2, "key", null, null).await().first!!)
        val listener = object : NendAdFullBoard.FullBoardAdListener {}
        val fallback = fullBoard.loadWithFallback(0, "key", null, null, 3, "fallbackKey", listener).await().first!!
        println("interstitial refused, fallback: full-board ad of spot ${fallback.fullBoardAd?.spotId}")
        val native = NativeVideoAdLoader(app, 4, "key", VideoClickOption.LP).nativeAd.await().first!!
        print("native", native)
        val thumbnail = BitmapCache.get(native.thumbnailUrl)!!
        println("native thumbnail: ${thumbnail.width}x${thumbnail.height}")
    }
}
