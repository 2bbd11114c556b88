package entity

import org.json.JSONObject

/** An ad with a video, read from the ad JSON. */
open class BaseVideoAd(json: JSONObject?) {
    val videoUrl: String = json?.optString("videoUrl").orEmpty()
}
