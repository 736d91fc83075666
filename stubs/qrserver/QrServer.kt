// Stand-in for the QR image service at api.qrserver.com, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that answers /v1/create-qr-code/?size=WxH&data=… with a PNG of the QR code of data, drawn
// with ZXing. Settings, not code, point the app at it: -Djdk.net.hosts.file maps api.qrserver.com to
// 127.0.0.1, and -Djavax.net.ssl.trustStore names the self-signed key that build-android.sh makes and
// this server serves.
package qrserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves this path only, reading size and data and ignoring any other parameter; a request lacking
 * either throws in the handler and gets no PNG, whereas api.qrserver.com defaults size to 200x200
 * and honours options such as format and colour.
 */
object QrServer {
    fun start(): HttpsServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/v1/create-qr-code/") { exchange ->
                val query = exchange.requestURI.rawQuery.split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val (width, height) = query.getValue("size").split('x').map { it.toInt() }
                val matrix = QRCodeWriter().encode(query.getValue("data"), BarcodeFormat.QR_CODE, width, height)
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until width) for (y in 0 until height) {
                    image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
                }
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
    }
}
