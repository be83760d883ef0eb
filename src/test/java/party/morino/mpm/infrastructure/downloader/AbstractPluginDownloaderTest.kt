/*
 * Checks the protected helpers of AbstractPluginDownloader against a local HTTP server on a free
 * loopback port. A private subclass exposes downloadFile, getRequest and json, and each test calls
 * them on "/ok" or a missing path. The tests then check the returned value and the request headers
 * that the server recorded.
 */
package party.morino.mpm.infrastructure.downloader

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

class AbstractPluginDownloaderTest {
    /** Reaches the protected calls. */
    private class Downloader: AbstractPluginDownloader() {
        suspend fun download(url: String, name: String) = downloadFile(url, name)
        suspend fun get(url: String, accept: String) = getRequest(url, accept)
        fun decode(text: String) = json.decodeFromString<Index>(text)
    }

    @Serializable
    private data class Index(val url: String)

    /**
     * The handler overwrites this on each request, so a header check only sees the latest call and
     * must follow the request it concerns.
     */
    private var received = Headers()

    // Serves "/ok" with a body and any other path with 404, keeping the last request's headers.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received = exchange.requestHeaders
            val body = "body bytes".toByteArray()
            if (exchange.requestURI.path == "/ok") {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }
    /**
     * Port 0 at creation lets the system pick a free port, which is read back here.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    private val downloader = Downloader()

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun downloadFileSavesTheBodyOrReturnsNull() = runBlocking {
        val file = downloader.download("$base/ok", "plugin.jar")!!
        assertEquals("body bytes", file.readText())
        // The saved file's name ends with "-plugin.jar", the given name after a prefix.
        assertTrue(file.name.endsWith("-plugin.jar"))
        assertEquals("application/java-archive", received.getFirst("Accept"))
        assertEquals("mpm", received.getFirst("User-Agent"))
        file.delete()
        // A 404 makes downloadFile return null rather than throw.
        assertNull(downloader.download("$base/missing", "plugin.jar"))
    }

    @Test
    fun getRequestReturnsTheBodyOrThrows() = runBlocking {
        assertEquals("body bytes", downloader.get("$base/ok", "application/json"))
        assertEquals("application/json", received.getFirst("Accept"))
        // Unlike downloadFile, getRequest throws on a 404.
        assertFailsWith<Exception> { downloader.get("$base/missing", "application/json") }
        // Ends the block with Unit, so the test does not return the caught exception.
        Unit
    }

    @Test
    fun jsonSkipsUnknownKeys() {
        // The extra "version" key is ignored rather than rejected.
        assertEquals(Index("u"), downloader.decode("""{"url": "u", "version": "1.0"}"""))
    }
}
