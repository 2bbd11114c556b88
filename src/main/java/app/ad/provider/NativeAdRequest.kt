/*
 * Extends the base builder so a native request also carries the recently shown ids and the click
 * option, which putExtras writes after AdRequest.toJson's common fields.
 */
package app.ad.provider

import app.ad.core.AdRequest
import org.json.JSONArray
import org.json.JSONObject

object NativeAdRequest {
    /** Adds the recent ids and the click option to the request. */
    class Builder : AdRequest.Builder<NativeAdRequest>() {
        private var recentIds: List<Int> = emptyList()
        private var clickOption = 0

        fun setRecentIds(recentIds: List<Int>): Builder = apply { this.recentIds = recentIds }

        fun setClickOption(clickOption: Int): Builder = apply { this.clickOption = clickOption }

        override fun putExtras(json: JSONObject) {
            // Both keys are always written, so an untouched builder sends recentIds [] and
            // clickOption 0.
            json.put("recentIds", JSONArray(recentIds)).put("clickOption", clickOption)
        }
    }
}
