/*
 * Exercises NativeVideoAdLoader against AdServer. A full load should leave the video in
 * AdCacheManager's folder and the thumbnail in BitmapCache. The tests also cover fallback to a
 * native ad after a refusal, the cap on recent ids, loadBitmap reading the cache, and cacheVideo
 * moving the shared cache folder. Both caches are singletons in static state.
 */
package app.ad.provider

import adserver.AdServer
import android.graphics.Bitmap
import app.ad.await
import cache.BitmapCache
import exception.AdLoadException
import java.io.File
import model.NativeAd
import net.nend.android.NendAdNativeVideo.VideoClickOption
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import util.AdLogger
import util.HashUtils

@RunWith(RobolectricTestRunner::class)
class NativeVideoAdLoaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base = AdServer.start()

    private fun loader(spotId: Int) = NativeVideoAdLoader(app, spotId, "key", VideoClickOption.LP)

    @Test
    fun nativeAdCachesTheVideoAndThumbnail() {
        val loader = loader(5)
        loader.setOptionalKey("h1")
        loader.setOptionalParam("param")
        val ad = loader.nativeAd.await().first!!
        // Searches the log for the request JSON, so it relies on the loader logging the request
        // under AdLogger.TAG.
        assertTrue(ShadowLog.getLogsForTag(AdLogger.TAG).any { it.msg.contains(""""optionalKey":"h1"""") && it.msg.contains(""""optionalParam":"param"""") })
        val file = AdCacheManager.getInstance(app).getCacheFile(HashUtils.hash(ad.videoUrl))
        // AdServer's video body is the word video plus the request path, so spot 5 gives video
        // /video/5.mp4.
        assertEquals("video /video/5.mp4", file.readText())
        // AdServer's thumbnail is a 16x9 PNG, offered only because the request had a clickOption.
        assertEquals(16, BitmapCache.get("$base/thumbnail/5.png")!!.width)
    }

    @Test
    fun aRefusalFallsBackToNativeOnlyWithAFallbackSet() {
        val loader = loader(0)
        // With no fallback set, AdServer's 400 for spot 0 reaches the caller.
        assertEquals(400, (loader.nativeAd.await().second as AdLoadException).code)
        loader.setFallback(9, "fallbackKey")
        // Spot 9 shows the ad came from the fallback native client, which the stub accepts for any
        // positive spot with a non-empty key.
        assertEquals(9, loader.nativeAd.await().first!!.nativeAd!!.spotId)
    }

    @Test
    fun addRecentIdKeepsTheLastFour() {
        val loader = loader(5)
        (1..5).forEach { loader.addRecentId(it) }
        // Five adds with a cap of four drop the oldest: 1 goes, and [2, 3, 4, 5] stays in the
        // order added.
        assertEquals(listOf(2, 3, 4, 5), loader.recentIds)
    }

    @Test
    fun loadBitmapReusesTheCacheAndRejectsANullAd() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // AdServer serves nothing at this path, so getting back this exact bitmap shows loadBitmap
        // read BitmapCache without fetching.
        BitmapCache.put("$base/missing.png", bitmap)
        val ad = NativeAd.create(JSONObject().put("thumbnailUrl", "$base/missing.png"))
        assertSame(bitmap, NativeVideoAdLoader.loadBitmap(ad).await().first)
        // A null ad rejects with the download error code.
        val error = NativeVideoAdLoader.loadBitmap(null).await().second as AdLoadException
        assertEquals(NendVideoAdClientError.FAILED_AD_DOWNLOAD.code, error.code)
    }

    @Test
    fun cacheVideoMovesTheCacheOnlyToASetFolder() {
        val cache = AdCacheManager.getInstance(app)
        val ad = NativeAd.create(JSONObject())
        // A non-empty path moves the shared folder, so name a afterwards resolves under moved.
        ad.cacheDirectoryPath = File(app.cacheDir, "moved").path
        loader(5).cacheVideo(ad)
        assertEquals(File(app.cacheDir, "moved/a"), cache.getCacheFile("a"))
        // An empty path leaves the folder where it was rather than resetting it.
        ad.cacheDirectoryPath = ""
        loader(5).cacheVideo(ad)
        assertEquals(File(app.cacheDir, "moved/a"), cache.getCacheFile("a"))
    }
}
