// Stand-in for the ad server, for the tests and the example: answers the loaders' API request on
// 127.0.0.1 with an ad made from it, and serves that ad's video and thumbnail.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.json.JSONObject

object AdServer {
    private var base: String? = null

    /** Starts the server once, on a free port, and points the loaders' API URL at it. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        base?.let { return it }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${server.address.port}"
        server.createContext("/api") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val spotId = request.optInt("spotId")
            if (spotId <= 0 || request.optString("apiKey").isEmpty()) {
                reply(exchange, 400, "invalid spot id or api key".toByteArray())
            } else {
                val ad = JSONObject().put("videoUrl", "$url/video/$spotId.mp4")
                if (request.has("clickOption")) ad.put("thumbnailUrl", "$url/thumbnail/$spotId.png")
                reply(exchange, 200, ad.toString().toByteArray())
            }
        }
        server.createContext("/video/") { reply(it, 200, "video ${it.requestURI.path}".toByteArray()) }
        val thumbnail = thumbnail()
        server.createContext("/thumbnail/") { reply(it, 200, thumbnail) }
        server.start()
        System.setProperty("app.ad.api.url", "$url/api")
        base = url
        return url
    }

    private fun thumbnail(): ByteArray {
        val image = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        val bytes = ByteArrayOutputStream()
        ImageIO.write(image, "png", bytes)
        return bytes.toByteArray()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
