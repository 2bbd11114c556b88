/*
 * Loads native video ads together with their thumbnails, with an optional fallback to a plain
 * native ad. Reading nativeAd runs loadVideoAd with NativeAdParser and then zips the ad with a
 * thumbnail from BitmapCache or a download. When a fallback is set, NativeErrorHandler maps
 * failures to null and requestNativeAd loads the fallback through NendAdNativeClient. The setters
 * for optional key, optional parameter and fallback change what the next read of nativeAd does.
 * createRequest sends recentIds and the click option with every request.
 */
package app.ad.provider

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import app.ad.core.BaseAdLoader
import cache.BitmapCache
import exception.AdLoadException
import model.NativeAd
import net.nend.android.NendAdNative
import net.nend.android.NendAdNativeClient
import net.nend.android.NendAdNativeVideo
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import org.json.JSONObject
import promise.Deferred
import promise.Promise
import promise.PromiseFunction
import promise.PromiseLite
import promise.Tuple
import util.AdLogger
import util.BitmapDownloadTask
import util.EventTracker
import util.NendAdExecutor

/**
 * context!! throws at construction if the context is null.
 */
class NativeVideoAdLoader(
    context: Context?,
    private val spotId: Int,
    private val apiKey: String,
    val clickOption: NendAdNativeVideo.VideoClickOption
) : BaseAdLoader(context!!) {
    /**
     * Holds at most the four most recently added ids, oldest first, and is sent with each request.
     */
    val recentIds: ArrayList<Int> = ArrayList<Int>()
    private val responseParser: BaseAdLoader.ResponseParser<NativeAd> = NativeAdParser()
    private var optionalKey: String? = null
    private var optionalParam: String? = null
    private var fallbackSpotId = 0
    private var fallbackKey: String? = null
    val nativeAd: Promise<NativeAd?>
        get() {
            val promise = loadVideoAd(
                spotId,
                apiKey,
                optionalKey,
                optionalParam,
                responseParser
            )
                .then<Tuple<NativeAd?, Bitmap?>?>(BitmapPairer)

            if (fallbackSpotId > 0 && !TextUtils.isEmpty(fallbackKey)) {
                return promise.onErrorReturn(NativeErrorHandler)
                    .then(object : PromiseFunction<Tuple<NativeAd?, Bitmap?>?, Promise<out NativeAd?>?> {
                        override fun apply(pair: Tuple<NativeAd?, Bitmap?>?): Promise<out NativeAd?>? {
                            return if (pair != null) {
                                // pair.first is the ad; the bitmap itself is dropped here.
                                PromiseLite.resolved(pair.first)
                            } else {
                                // Reads fallbackSpotId and fallbackKey as they are at the moment
                                // the fallback runs.
                                requestNativeAd
                            }
                        }
                    })
            } else {
                AdLogger.info("You can use fallback option at Native Video Ad. Let's check the wiki.")
                return promise.then<NativeAd?>(AdExtractor)
            }
        }

    private val requestNativeAd: Promise<NativeAd?>
        get() {
            // The context may be null if it has been collected, and it is passed on to
            // NendAdNativeClient as it is.
            val context = contextRef.get()
            val deferred = PromiseLite.deferred<NativeAd?>()
            val loader = NendAdNativeClient(context, fallbackSpotId, fallbackKey)
            loader.loadAd(NativeAdLoadCallback(deferred))
            return deferred.promise()
        }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public override fun createRequest(spotId: Int, apiKey: String?, optionalKey: String?): NativeAdRequest.Builder {
        // The cast lets the chain continue with setRecentIds and setClickOption on the native
        // builder.
        return (NativeAdRequest.Builder()
            .setSpotId(spotId)
            .setApiKey(apiKey)
            .setOptionalKey(optionalKey) as NativeAdRequest.Builder)
            .setRecentIds(this.recentIds)
            .setClickOption(clickOption.intValue())
    }

    fun setOptionalParam(optionalParam: String?) {
        this.optionalParam = optionalParam
    }

    fun setOptionalKey(optionalKey: String?) {
        this.optionalKey = optionalKey
    }

    fun addRecentId(id: Int) {
        recentIds.add(id)
        // Keeps the list at four, for example ids 1,2,3,4 followed by addRecentId(5) leave
        // 2,3,4,5.
        if (recentIds.size > 4) {
            recentIds.removeAt(0)
        }
    }

    /**
     * Takes effect only when spotId is above 0 and apiKey is non-empty; otherwise nativeAd runs
     * without a fallback.
     */
    fun setFallback(spotId: Int, apiKey: String?) {
        this.fallbackSpotId = spotId
        this.fallbackKey = apiKey
    }

    fun cacheVideo(ad: NativeAd) {
        // A null or empty cache directory path leaves the cache directory unchanged.
        if (!TextUtils.isEmpty(ad.cacheDirectoryPath)) {
            fileCache.updateCacheDirectory(ad.cacheDirectoryPath)
        }
    }

    class NativeAdParser : BaseAdLoader.ResponseParser<NativeAd>() {
        protected override fun parseJson(json: JSONObject?): NativeAd {
            EventTracker.send("JsonResponseEvent", json)
            return NativeAd.create(json)
        }
    }

    class NativeAdLoadCallback(private val deferred: Deferred<NativeAd?>) : NendAdNativeClient.Callback {
        override fun onFailure(error: NendAdNativeClient.NendError?) {
            // The client's error detail is dropped, and every fallback failure becomes
            // FAILED_AD_FALLBACK.
            deferred.reject(AdLoadException(NendVideoAdClientError.FAILED_AD_FALLBACK))
        }

        override fun onSuccess(ad: NendAdNative?) {
            deferred.resolve(NativeAd.create(ad))
        }
    }

    companion object ThumbnailLoader {
        @JvmStatic
        fun loadBitmap(ad: NativeAd?): Promise<Bitmap?> {
            // A null ad rejects with FAILED_AD_DOWNLOAD before any lookup.
            if (ad == null) {
                return PromiseLite.rejected(AdLoadException(NendVideoAdClientError.FAILED_AD_DOWNLOAD))
            } else {
                val thumbnailUrl = ad.thumbnailUrl
                val cachedBitmap = BitmapCache.get(thumbnailUrl)
                // A bitmap that has been recycled counts as a miss, so the thumbnail is downloaded
                // again.
                if (null == cachedBitmap || cachedBitmap.isRecycled) {
                    return PromiseLite.create(
                        NendAdExecutor.getInstance().getExecutor(),
                        BitmapDownloadTask.create(thumbnailUrl)
                    )
                        .then<Bitmap?>(SaveBitmapCallback(thumbnailUrl))
                } else {
                    return PromiseLite.resolved(cachedBitmap)
                }
            }
        }

        internal class SaveBitmapCallback(
            private val url: String?
        ) : PromiseFunction<Bitmap?, Promise<out Bitmap?>> {
            override fun apply(bitmap: Bitmap?): Promise<out Bitmap?> {
                // Only a non-null bitmap is stored under its URL; a null download rejects with
                // FAILED_AD_DOWNLOAD.
                if (bitmap != null) {
                    BitmapCache.put(url, bitmap)
                    return PromiseLite.resolved(bitmap)
                } else {
                    return PromiseLite.rejected(AdLoadException(NendVideoAdClientError.FAILED_AD_DOWNLOAD))
                }
            }
        }
    }

    private object AdExtractor : PromiseFunction<Tuple<NativeAd?, Bitmap?>?, Promise<out NativeAd?>> {
        override fun apply(pair: Tuple<NativeAd?, Bitmap?>?): Promise<out NativeAd?> {
            // A null pair resolves to a null ad.
            return PromiseLite.resolved(pair?.first)
        }
    }

    private object BitmapPairer : PromiseFunction<NativeAd?, Promise<out Tuple<NativeAd?, Bitmap?>?>?> {
        override fun apply(ad: NativeAd?): Promise<out Tuple<NativeAd?, Bitmap?>?>? {
            // Pairs the ad with its thumbnail promise, so the next step receives both.
            return PromiseLite.zip<NativeAd?, Bitmap?>(PromiseLite.resolved<NativeAd?>(ad), ThumbnailLoader.loadBitmap(ad))
        }
    }

    // api error and download error
    private object NativeErrorHandler : PromiseFunction<Throwable?, Tuple<NativeAd?, Bitmap?>?> {
        override fun apply(throwable: Throwable?): Tuple<NativeAd?, Bitmap?>? {
            // Returning null is what the fallback branch of nativeAd checks to call
            // requestNativeAd.
            return null
        }
    }
}
