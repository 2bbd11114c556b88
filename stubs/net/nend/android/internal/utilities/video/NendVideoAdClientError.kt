// Stand-in for the ad SDK's video client errors: the ones the loaders raise.
package net.nend.android.internal.utilities.video

enum class NendVideoAdClientError(val code: Int, val message: String) {
    NETWORK_IS_NOT_ACTIVE(601, "Network is not active."),
    FAILED_AD_DOWNLOAD(602, "Failed to download the ad."),
    FAILED_AD_FALLBACK(603, "Failed to load the fallback ad.")
}
