/*
 * Loads a video ad in stages and resolves a promise with the typed ad. loadAd runs a ContextTask
 * on the shared executor to get a string that becomes the request's device id. It then builds the
 * request JSON with fetchJson and, if the network is active, runs a DownloadTask whose
 * Downloadable turns the server response into the ad. loadVideoAd runs loadAd and then downloads
 * the ad's video into the file cache. Subclasses supply the request through createRequest, and
 * ResponseParser subclasses supply parseJson. lastRequestTime is written in loadAd and read in
 * loadVideoAd.
 */
package app.ad.core

import android.content.Context
import app.ad.provider.AdCacheManager
import entity.BaseVideoAd
import exception.AdLoadException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import kotlin.jvm.JvmField
import net.nend.android.NendAdUserFeature
import net.nend.android.internal.utilities.c_2
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import org.json.JSONException
import org.json.JSONObject
import promise.LooperExecutor
import promise.Promise
import promise.PromiseFunction
import promise.PromiseLite
import util.EventTracker
import util.HashUtils
import util.NendAdExecutor

abstract class BaseAdLoader(context: Context) {
    @JvmField
    protected val fileCache: AdCacheManager

    @JvmField
    protected var lastRequestTime: Long = 0

    @JvmField
    protected val contextRef: WeakReference<Context?>
    private val networkChecker: NetworkChecker

    var userFeature: NendAdUserFeature? = null

    init {
        fileCache = AdCacheManager.getInstance(context)
        contextRef = WeakReference<Context?>(context)
        networkChecker = NetworkChecker.getInstance()

        // NetworkChecker is a shared instance, so only the first loader's context initializes it
        // and later loaders reuse it.
        if (!networkChecker.isInitialized()) {
            networkChecker.initialize(context)
        }
    }

    /**
     * Builds the request from the builder, userFeature and the current connection type. A
     * JSONException comes back as a rejected promise instead of being thrown, and a success is an
     * already resolved promise.
     */
    fun fetchJson(
        context: Context?,
        request: AdRequest.Builder<*>?,
        optionalParam: String?
    ): Promise<JSONObject?> {
        val adRequest = AdRequestFactory.create(
            context,
            request,
            userFeature,
            this.networkChecker.getConnectionType(),
            optionalParam
        )
        try {
            return PromiseLite.resolved(adRequest.toJson())
        } catch (exception: JSONException) {
            return PromiseLite.rejected(exception)
        }
    }

    protected fun <V : BaseVideoAd> loadAd(
        spotId: Int,
        apiKey: String?,
        optionalKey: String?,
        optionalParam: String?,
        downloadable: NendAdExecutor.Downloadable<V>
    ): Promise<V> {
        val context = this.contextRef.get()
        if (context != null) {
            // リクエスト送信前にAPIkeyを送信
            EventTracker.send("ApiKeyEvent", apiKey)
            // The same executor runs both the id task and the later download task.
            val executor: ExecutorService = NendAdExecutor.getInstance().getExecutor()
            val request = this.createRequest(spotId, apiKey, optionalKey)
            return PromiseLite.create(executor, NendAdExecutor.ContextTask(context))
                .observeOn(LooperExecutor(context.getMainLooper()))
                .then(object : PromiseFunction<String?, Promise<out JSONObject?>?> {
                    override fun apply(id: String?): Promise<out JSONObject?>? {
                        // The id has to be set before fetchJson, because the JSON is built from
                        // this request.
                        request.deviceInfo.setId(id)
                        return fetchJson(context, request, optionalParam)
                    }
                })
                .then(object : PromiseFunction<JSONObject?, Promise<out V>?> {
                    override fun apply(result: JSONObject?): Promise<out V>? {
                        EventTracker.send("JsonRequestEvent", result)
                        // The network is checked after the JSON is built and before anything is
                        // downloaded. When it is inactive the chain rejects with
                        // NETWORK_IS_NOT_ACTIVE and lastRequestTime keeps its old value.
                        return if (networkChecker.isActive()) {
                            this@BaseAdLoader.lastRequestTime = System.currentTimeMillis()
                            PromiseLite.create(
                                executor,
                                NendAdExecutor.DownloadTask.create<V>(downloadable, result)
                            )
                        } else {
                            PromiseLite.rejected(
                                AdLoadException(
                                    NendVideoAdClientError.NETWORK_IS_NOT_ACTIVE
                                )
                            )
                        }
                    }
                })
        } else {
            return PromiseLite
                .rejected(IllegalStateException("Context is null"))
        }
    }

    // Requests the ad, then downloads its video into the file cache
    protected fun <V : BaseVideoAd> loadVideoAd(
        spotId: Int,
        apiKey: String?,
        optionalKey: String?,
        optionalParam: String?,
        parser: NendAdExecutor.Downloadable<V>
    ): Promise<V> {
        val context = contextRef.get()
        // Unlike loadAd, a missing context throws here straight away rather than rejecting.
        if (null == context) {
            throw IllegalStateException("Context is null")
        }
        return loadAd<V>(spotId, apiKey, optionalKey, optionalParam, parser)
            .then<V>(object : PromiseFunction<V, Promise<out V>> {
                override fun apply(ad: V): Promise<out V> {
                    // Time since the download task was created in loadAd.
                    EventTracker.send("ApiResponseTimeEvent", System.currentTimeMillis() - lastRequestTime)
                    // The hash of the video URL names the cache file, so the same URL always maps
                    // to the same file.
                    val videoUrlHash = HashUtils.hash(ad.videoUrl)
                    val file = fileCache.getCacheFile(videoUrlHash)
                    // The promise from the cache download becomes the result of loadVideoAd.
                    return fileCache.download(ad, context, videoUrlHash, file)
                }
            })
    }

    /**
     * Called once for each loadAd call; the builder it returns gets the device id and is turned
     * into JSON.
     */
    protected abstract fun createRequest(
        spotId: Int,
        apiKey: String?,
        optionalKey: String?
    ): AdRequest.Builder<*>

    /**
     * Base Downloadable for video ad responses. Requests go to API_NEND2, makeResponse here always
     * returns null, and subclasses only implement parseJson.
     */
    abstract class ResponseParser<V> : NendAdExecutor.Downloadable<V> {
        override fun getRequestUrl(): String {
            return Nend2EndpointFlavors.API_NEND2
        }

        override fun makeResponse(entity: ByteArray): V? {
            return null
        }

        override fun parseResponse(response: ApiResponse): V {
            val code: Int = response.getStatusCode()
            val body = decodeBody(response.getBody())
            // A status code that differs from c_2.SUCCESS.a() fails the load with an
            // AdLoadException that carries the code and the decoded body.
            if (c_2.SUCCESS.a() != code) {
                throw AdLoadException(code, body)
            } else {
                try {
                    return parseJson(JSONObject(body))
                } catch (json: JSONException) {
                    // Malformed JSON becomes an IllegalArgumentException. A success with an empty
                    // body ends here too, because the body decodes to "" and new JSONObject("")
                    // throws.
                    throw IllegalArgumentException(json)
                }
            }
        }

        private fun decodeBody(bytes: ByteArray?): String {
            // A null or zero-length body decodes to "", and any other body is read as UTF-8.
            return if (bytes == null || bytes.size == 0) "" else String(bytes, Charsets.UTF_8)
        }

        protected abstract fun parseJson(json: JSONObject?): V
    }
}
