package app.ad.provider

import android.content.Context
import app.ad.core.AdRequest
import app.ad.core.BaseAdLoader

/** Loads video ads through loadVideoAd with the plain request. */
abstract class VideoAdLoader(context: Context?) : BaseAdLoader(context!!) {
    override fun createRequest(spotId: Int, apiKey: String?, optionalKey: String?): AdRequest.Builder<*> =
        AdRequest.Builder<AdRequest>().setSpotId(spotId).setApiKey(apiKey).setOptionalKey(optionalKey)
}
