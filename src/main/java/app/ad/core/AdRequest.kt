package app.ad.core

import android.content.Context
import net.nend.android.NendAdUserFeature
import org.json.JSONObject

/** A request to the ad server: toJson() gives the JSON that BaseAdLoader sends. */
class AdRequest(
    private val builder: Builder<*>,
    private val userFeature: NendAdUserFeature?,
    private val connectionType: Int,
    private val optionalParam: String?
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("spotId", builder.spotId)
            .put("apiKey", builder.apiKey)
            .put("optionalKey", builder.optionalKey)
            .put("deviceId", builder.deviceInfo.deviceId)
            .put("connectionType", connectionType)
            .put("optionalParam", optionalParam)
        userFeature?.let { json.put("userFeature", JSONObject(it.features)) }
        builder.putExtras(json)
        return json
    }

    /**
     * T is the kind of request built. The setters give back the base type, so a subclass's own
     * setters follow a cast.
     */
    open class Builder<T> {
        internal var spotId = 0
        internal var apiKey: String? = null
        internal var optionalKey: String? = null
        val deviceInfo = DeviceInfo()

        fun setSpotId(spotId: Int): Builder<T> = apply { this.spotId = spotId }

        fun setApiKey(apiKey: String?): Builder<T> = apply { this.apiKey = apiKey }

        fun setOptionalKey(optionalKey: String?): Builder<T> = apply { this.optionalKey = optionalKey }

        // What a subclass adds to the request JSON
        open fun putExtras(json: JSONObject) {}
    }

    class DeviceInfo {
        var deviceId: String? = null

        fun setId(id: String?) {
            deviceId = id
        }
    }
}

object AdRequestFactory {
    @JvmStatic
    fun create(
        context: Context?,
        builder: AdRequest.Builder<*>?,
        userFeature: NendAdUserFeature?,
        connectionType: Int,
        optionalParam: String?
    ): AdRequest = AdRequest(builder ?: AdRequest.Builder<AdRequest>(), userFeature, connectionType, optionalParam)
}
