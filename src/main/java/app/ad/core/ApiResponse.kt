package app.ad.core

/** The ad server's answer: its HTTP status and body. */
class ApiResponse(private val status: Int, private val body: ByteArray?) {
    fun getStatusCode(): Int = status

    fun getBody(): ByteArray? = body
}

object Nend2EndpointFlavors {
    /** The API URL, from the system property app.ad.api.url. */
    @JvmStatic
    val API_NEND2: String
        get() = System.getProperty("app.ad.api.url", "http://localhost:8080/api")
}
