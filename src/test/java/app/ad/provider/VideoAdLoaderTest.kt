/*
 * Checks the rewarded and interstitial loaders against AdServer. A rewarded load leaves its video
 * cached under the SHA-256 of its URL. An interstitial load without a fallback still returns the
 * server's ad but logs a hint about the fallback option. A refused interstitial falls back to a
 * full-board ad bound to the given listener.
 */
package app.ad.provider

import adserver.AdServer
import app.ad.await
import exception.AdLoadException
import net.nend.android.NendAdFullBoard
import net.nend.android.internal.utilities.video.NendVideoAdClientError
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
class VideoAdLoaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base = AdServer.start()
    /**
     * An empty listener, used only for its identity in the assertSame below.
     */
    private val listener = object : NendAdFullBoard.FullBoardAdListener {}

    @Test
    fun loadRewardedVideoCachesTheVideo() {
        val ad = RewardedVideoAdLoader(app).loadRewardedVideo(3, "key", null, null).await().first!!
        assertEquals("$base/video/3.mp4", ad.videoUrl)
        val file = AdCacheManager.getInstance(app).getCacheFile(HashUtils.hash(ad.videoUrl))
        assertEquals("video /video/3.mp4", file.readText())
    }

    @Test
    fun loadWithFallbackWithoutFallbackLogsTheHint() {
        val ad = FullBoardAdLoader(app).loadWithFallback(4, "key", null, null).await().first!!
        assertEquals("$base/video/4.mp4", ad.videoUrl)
        assertTrue(ShadowLog.getLogsForTag(AdLogger.TAG).any { it.msg.contains("fallback option") })
    }

    @Test
    fun aRefusedInterstitialFallsBackToFullBoard() {
        val loader = FullBoardAdLoader(app)
        // AdServer refuses spot 0, so the ad comes from fallback spot 7 through the full-board
        // loader.
        val ad = loader.loadWithFallback(0, "key", null, null, 7, "fallbackKey", listener).await().first!!
        assertEquals(7, ad.fullBoardAd!!.spotId)
        assertSame(listener, ad.fullBoardAd!!.listener)
        // Spot 0 also fails the full-board stub's check, and loadFullBoard reports that as
        // FAILED_AD_FALLBACK.
        val error = loader.loadFullBoard(app, 0, "fallbackKey", listener).await().second as AdLoadException
        assertEquals(NendVideoAdClientError.FAILED_AD_FALLBACK.code, error.code)
    }
}
