// Stand-in for the ad SDK's own ad formats, with no network: the full-board and native loaders
// answer through their callbacks, success for a positive spot id and a non-empty key.
package net.nend.android

import android.content.Context

class NendAdUserFeature(val features: Map<String, Any>)

class NendAdFullBoard(val spotId: Int) {
    var listener: FullBoardAdListener? = null

    fun setAdListener(listener: FullBoardAdListener?) {
        this.listener = listener
    }

    interface FullBoardAdListener
}

class NendAdFullBoardLoader(context: Context?, private val spotId: Int, private val apiKey: String?) {
    fun loadAd(callback: Callback) {
        // This stub calls back synchronously inside loadAd, while the SDK's loader answers later,
        // after its ad request.
        if (spotId > 0 && !apiKey.isNullOrEmpty()) callback.onSuccess(NendAdFullBoard(spotId))
        else callback.onFailure(FullBoardAdError.FAILED_AD_REQUEST)
    }

    interface Callback {
        fun onSuccess(ad: NendAdFullBoard)

        fun onFailure(error: FullBoardAdError)
    }

    enum class FullBoardAdError { FAILED_AD_REQUEST }
}

class NendAdNative(val spotId: Int)

class NendAdNativeClient(context: Context?, private val spotId: Int, private val apiKey: String?) {
    fun loadAd(callback: Callback) {
        if (spotId > 0 && !apiKey.isNullOrEmpty()) callback.onSuccess(NendAdNative(spotId))
        else callback.onFailure(NendError.FAILED_AD_REQUEST)
    }

    interface Callback {
        fun onSuccess(ad: NendAdNative?)

        fun onFailure(error: NendError?)
    }

    enum class NendError { FAILED_AD_REQUEST }
}

object NendAdNativeVideo {
    enum class VideoClickOption(private val value: Int) {
        FullScreen(0),
        LP(1);

        fun intValue(): Int = value
    }
}
