package exception

import net.nend.android.internal.utilities.video.NendVideoAdClientError

/** A failed load, with its error code: a client error's or the ad server's HTTP status. */
class AdLoadException(val code: Int, message: String?) : Exception(message) {
    constructor(error: NendVideoAdClientError) : this(error.code, error.message)
}
