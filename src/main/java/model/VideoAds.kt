package model

import entity.BaseVideoAd
import net.nend.android.NendAdFullBoard
import net.nend.android.NendAdNative
import org.json.JSONObject

class RewardedVideoAd private constructor(json: JSONObject?) : BaseVideoAd(json) {
    companion object {
        @JvmStatic
        fun create(json: JSONObject?) = RewardedVideoAd(json)
    }
}

/** A video ad of the ad server, or the full-board ad of the fallback, kept to be shown. */
class InterstitialVideoAd private constructor(json: JSONObject?, val fullBoardAd: NendAdFullBoard?) : BaseVideoAd(json) {
    companion object {
        @JvmStatic
        fun create(json: JSONObject?) = InterstitialVideoAd(json, null)

        @JvmStatic
        fun create(ad: NendAdFullBoard) = InterstitialVideoAd(null, ad)
    }
}

/** A native video ad of the ad server, or the native ad of the fallback, kept to be shown. */
class NativeAd private constructor(json: JSONObject?, val nativeAd: NendAdNative?) : BaseVideoAd(json) {
    val thumbnailUrl: String = json?.optString("thumbnailUrl").orEmpty()

    /** A folder that the app may set for the video cache; see NativeVideoAdLoader.cacheVideo. */
    var cacheDirectoryPath: String? = null

    companion object {
        @JvmStatic
        fun create(json: JSONObject?) = NativeAd(json, null)

        @JvmStatic
        fun create(ad: NendAdNative?) = NativeAd(null, ad)
    }
}
