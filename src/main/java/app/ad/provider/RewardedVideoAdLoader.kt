/*
 * Loads a rewarded video ad by passing RewardedVideoParser to loadVideoAd, so the promise resolves
 * only after the response has been parsed and the video downloaded into the file cache.
 */
package app.ad.provider

import android.content.Context
import app.ad.core.BaseAdLoader
import model.RewardedVideoAd
import org.json.JSONObject
import promise.Promise
import util.EventTracker
import util.NendAdExecutor

class RewardedVideoAdLoader(context: Context?) :
    VideoAdLoader(context) {
    /**
     * One parser instance serves every call; it holds no state.
     */
    private val parser: NendAdExecutor.Downloadable<RewardedVideoAd> = RewardedVideoParser()

    fun loadRewardedVideo(
        spotId: Int,
        apiKey: String,
        optionalKey: String?,
        optionalParam: String?
    ): Promise<RewardedVideoAd> {
        return loadVideoAd(spotId, apiKey, optionalKey, optionalParam, parser)
    }

    class RewardedVideoParser : BaseAdLoader.ResponseParser<RewardedVideoAd>() {
        /**
         * Logs the parsed JSON before creating the ad from it.
         */
        protected override fun parseJson(json: JSONObject?): RewardedVideoAd {
            EventTracker.send("JsonResponseEvent", json)
            return RewardedVideoAd.create(json)
        }
    }
}
