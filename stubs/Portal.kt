/*
 * Stand-in for the customer portal, https://app.example, which these machines can't reach: an
 * HTTPS server on this machine, port 443, doing what MainActivity expects of the portal. The page
 * /painel/cliente.php starts a session (Set-Cookie) and lists the files of a folder as download
 * links; a link redirects (relative Location) to its file, which is served with its content type
 * only to a session that the stand-in started, else the login page (HTML, 200); a missing file is
 * 404. stubs/hosts points app.example here; android.sh makes the key, target/portal.p12.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object Portal {
    /** The folder whose files the portal page lists. */
    private var folder = File(".")
    private val sessions = mutableSetOf<String>()
    private var server: HttpsServer? = null

    /** Serves [files] from now on; the server starts once, and this JVM trusts its key. */
    fun start(files: File) {
        folder = files
        if (server != null) return
        val password = "portal".toCharArray()
        val keys = KeyStore.getInstance(File("target/portal.p12"), password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/painel/", ::serve)
            start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/painel/cliente.php" -> {
                val session = UUID.randomUUID().toString()
                sessions += session
                exchange.responseHeaders.add("Set-Cookie", "PHPSESSID=$session; Path=/; Secure")
                val links = folder.list().orEmpty().sorted()
                    .joinToString("") { "<a href=\"baixar.php?f=$it\">$it</a>" }
                answer(exchange, 200, "text/html", "<html><body>$links</body></html>".toByteArray())
            }
            path == "/painel/baixar.php" -> {
                val name = exchange.requestURI.rawQuery.orEmpty().substringAfter("f=", "")
                exchange.responseHeaders.add("Location", "arquivos/$name")
                answer(exchange, 302, null, ByteArray(0))
            }
            path.startsWith("/painel/arquivos/") -> {
                val cookies = exchange.requestHeaders["Cookie"].orEmpty().joinToString(";")
                val file = File(folder, URLDecoder.decode(path.substringAfterLast('/'), "UTF-8"))
                when {
                    sessions.none { "PHPSESSID=$it" in cookies } -> answer(
                        exchange, 200, "text/html",
                        "<html><body><form>Entrar</form></body></html>".toByteArray()
                    )
                    !file.isFile -> answer(exchange, 404, "text/plain", "Not found".toByteArray())
                    else -> answer(
                        exchange, 200,
                        URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream",
                        file.readBytes()
                    )
                }
            }
            else -> answer(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, type: String?, body: ByteArray) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
