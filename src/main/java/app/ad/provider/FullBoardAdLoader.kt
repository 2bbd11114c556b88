/*
 * Loads interstitial video ads and can fall back to a full-board ad. loadWithFallback starts
 * loadVideoAd with FullBoardParser. When a fallback is set, FullBoardErrorMapper turns a failure
 * into a null ad and the handle step then calls loadFullBoard. loadFullBoard adapts the
 * callback-based NendAdFullBoardLoader to a promise through a Deferred that FullBoardLoadCallback
 * settles. Without a fallback, the primary promise is returned unchanged after a hint is logged.
 */
package app.ad.provider

import android.content.Context
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import app.ad.core.BaseAdLoader
import exception.AdLoadException
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import model.InterstitialVideoAd
import net.nend.android.NendAdFullBoard
import net.nend.android.NendAdFullBoardLoader
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import org.json.JSONObject
import promise.Deferred
import promise.Promise
import promise.PromiseBiFunction
import promise.PromiseFunction
import promise.PromiseLite
import util.AdLogger
import util.EventTracker
import util.NendAdExecutor

// Fallback load of Fullboard
class FullBoardAdLoader(context: Context?) : VideoAdLoader(context) {
    /**
     * Passed to loadFullBoard when the fallback runs.
     */
    val context: Context? = context

    @JvmField
    val interstitialParser: NendAdExecutor.Downloadable<InterstitialVideoAd> = FullBoardParser()

    /**
     * JvmOverloads gives Java callers overloads without the trailing defaults. The defaults of 0
     * and null leave the fallback off.
     */
    @JvmOverloads
    fun loadWithFallback(
        spotId: Int,
        apiKey: String,
        optionalKey: String?,
        optionalParam: String?,
        fallbackSpotId: Int = 0,
        fallbackKey: String? = null,
        fallbackListener: NendAdFullBoard.FullBoardAdListener? = null
    ): Promise<InterstitialVideoAd?> {
        val promise = loadVideoAd(spotId, apiKey, optionalKey, optionalParam, this.interstitialParser)
        // The fallback runs only for a positive spot id and a non-empty key. Without
        // fallbackListener, the fallback ad gets no listener.
        return if (fallbackSpotId > 0 && !TextUtils.isEmpty(fallbackKey)) {
            promise.onErrorReturn(FullBoardErrorMapper)
                .handle(object : PromiseBiFunction<InterstitialVideoAd?, Throwable?, Promise<InterstitialVideoAd?>?> {
                    override fun apply(
                        ad: InterstitialVideoAd?,
                        throwable: Throwable?
                    ): Promise<InterstitialVideoAd?>? {
                        // A loaded ad is passed on as it is. A null ad means the primary load
                        // failed and was mapped to null, so the fallback spot is requested. The
                        // throwable is not used.
                        if (ad != null) {
                            return PromiseLite.resolved(ad)
                        } else {
                            return loadFullBoard(
                                context,
                                fallbackSpotId,
                                fallbackKey!!,
                                fallbackListener
                            )
                        }
                    }
                })
        } else {
            AdLogger.info("You can use fallback option at Interstitial Ad. Let's check the wiki.")
            promise
        }
    }

    @VisibleForTesting
    fun loadFullBoard(
        context: Context?,
        spotId: Int,
        fallbackKey: String,
        fallbackListener: NendAdFullBoard.FullBoardAdListener?
    ): Promise<InterstitialVideoAd?> {
        val deferred: Deferred<InterstitialVideoAd?> = PromiseLite.deferred<InterstitialVideoAd?>()
        val loader = NendAdFullBoardLoader(context, spotId, fallbackKey)
        loader.loadAd(FullBoardLoadCallback(fallbackListener, deferred))
        return deferred.promise()
    }

    class FullBoardParser : BaseAdLoader.ResponseParser<InterstitialVideoAd>() {
        protected override fun parseJson(json: JSONObject?): InterstitialVideoAd {
            EventTracker.send("JsonResponseEvent", json)
            return InterstitialVideoAd.create(json)
        }
    }

    // Turns a failed load into a null ad so that the fallback is tried
    private object FullBoardErrorMapper : PromiseFunction<Throwable?, InterstitialVideoAd?> {
        /**
         * The error is discarded on purpose, because null is the signal that selects the fallback
         * in loadWithFallback.
         */
        override fun apply(throwable: Throwable?): InterstitialVideoAd? {
            return null
        }
    }

    class FullBoardLoadCallback(
        private val listener: NendAdFullBoard.FullBoardAdListener?,
        private val deferred: Deferred<InterstitialVideoAd?>
    ) : NendAdFullBoardLoader.Callback {
        override fun onFailure(error: NendAdFullBoardLoader.FullBoardAdError) {
            // The loader's own error detail is dropped, and every fallback failure is reported as
            // FAILED_AD_FALLBACK.
            deferred.reject(AdLoadException(NendVideoAdClientError.FAILED_AD_FALLBACK))
        }

        override fun onSuccess(ad: NendAdFullBoard) {
            // The listener is attached before the deferred resolves, so whoever receives the ad
            // finds it already set. A null listener is passed through as null.
            ad.setAdListener(listener)
            deferred.resolve(InterstitialVideoAd.create(ad))
        }
    }
}
