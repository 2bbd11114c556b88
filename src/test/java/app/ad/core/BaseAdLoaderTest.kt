/*
 * Checks the shared load path through the native and rewarded loaders against AdServer. It covers
 * the JSON a request turns into, a 400 refusal that becomes an AdLoadException with the server's
 * status and text, and a parser that rejects an empty 200 body. It also covers the network error
 * code when no network is active.
 */
package app.ad.core

import adserver.AdServer
import android.net.ConnectivityManager
import app.ad.await
import app.ad.provider.NativeVideoAdLoader
import app.ad.provider.RewardedVideoAdLoader
import exception.AdLoadException
import net.nend.android.NendAdNativeVideo.VideoClickOption
import net.nend.android.NendAdUserFeature
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseAdLoaderTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // start only sets up the server once, so every test instance may call it; it also points
        // the API URL property at the server.
        AdServer.start()
    }

    @Test
    fun fetchJsonHoldsTheRequest() {
        val loader = NativeVideoAdLoader(app, 5, "key", VideoClickOption.LP)
        loader.userFeature = NendAdUserFeature(mapOf("age" to 30))
        loader.addRecentId(7)
        val request = loader.createRequest(5, "key", "h1")
        request.deviceInfo.setId("device")
        // The comparison is a plain string, which works because Android's JSONObject keeps
        // insertion order. It therefore pins the order: toJson's fields, then userFeature, then
        // putExtras' recentIds and clickOption. LP maps to 1.
        assertEquals(
            """{"spotId":5,"apiKey":"key","optionalKey":"h1","deviceId":"device","connectionType":0,""" +
                """"optionalParam":"param","userFeature":{"age":30},"recentIds":[7],"clickOption":1}""",
            loader.fetchJson(app, request, "param").await().first.toString()
        )
    }

    @Test
    fun aRefusalRejectsWithTheServersStatusAndBody() {
        // Spot 0 fails AdServer's spotId > 0 check, so the server answers 400 with this text,
        // which the exception carries as its code and message.
        val error = RewardedVideoAdLoader(app).loadRewardedVideo(0, "key", null, null).await().second as AdLoadException
        assertEquals(400 to "invalid spot id or api key", error.code to error.message)
        val parser = RewardedVideoAdLoader.RewardedVideoParser()
        // Both a null and an empty 200 body must throw IllegalArgumentException rather than give
        // an ad.
        assertThrows(IllegalArgumentException::class.java) { parser.parseResponse(ApiResponse(200, null)) }
        assertThrows(IllegalArgumentException::class.java) { parser.parseResponse(ApiResponse(200, ByteArray(0))) }
    }

    @Test
    @Suppress("DEPRECATION")
    fun noActiveNetworkRejectsBeforeTheRequest() {
        val loader = RewardedVideoAdLoader(app)
        // Binds the singleton to this app's ConnectivityManager, the same one the shadow edits
        // below.
        NetworkChecker.getInstance().initialize(app)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        // With no active network, isActive is false and getConnectionType gives -1.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val error = loader.loadRewardedVideo(3, "key", null, null).await().second as AdLoadException
        // Puts the saved network back right after the load, so the shadow is left as it was found.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        assertEquals(NendVideoAdClientError.NETWORK_IS_NOT_ACTIVE.code, error.code)
    }
}
