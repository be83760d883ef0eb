/*
 * Shared HTTP plumbing for plugin downloaders. Subclasses call getRequest to fetch response text,
 * which they can decode with the shared json, and call downloadFile to stream a file into a
 * temporary file. Both methods switch to the IO dispatcher, use the one shared client and send a
 * fixed User-Agent. getRequest throws on a non-2xx status, while downloadFile catches every
 * exception, prints a message and returns null.
 */
package party.morino.mpm.infrastructure.downloader

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import party.morino.mpm.api.domain.downloader.PluginDownloader

abstract class AbstractPluginDownloader: PluginDownloader {
    /**
     * Protected open var, so a subclass can swap in its own client; request, connect and socket
     * timeouts are each 60000 ms.
     */
    protected open var httpClient = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 60000
            connectTimeoutMillis = 60000
            socketTimeoutMillis = 60000
        }
    }

    /**
     * ignoreUnknownKeys lets decoding succeed when a response carries fields the target class
     * doesn't declare.
     */
    protected val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * ファイルをダウンロードし，一時ディレクトリに保存する
     * @param downloadUrl ダウンロードするURL
     * @param fileName ダウンロードしたバージョンの名前
     * @return ダウンロードしたファイルの場所 (失敗した場合は`null`)
     */
    protected suspend fun downloadFile(downloadUrl: String, fileName: String): File? {
        return withContext(Dispatchers.IO) {
            // Declared outside try so the catch block can delete a file that was only partly
            // written.
            var tempFile: File? = null
            try {
                val fileResponse = httpClient.prepareRequest {
                    url(downloadUrl)
                    headers {
                        append("Accept", "application/java-archive")
                        append("User-Agent", "mpm")
                    }
                    method = HttpMethod.Get
                }.execute()

                // A non-2xx status becomes an exception so it reaches the same catch path and
                // yields null.
                if (!fileResponse.status.isSuccess()) {
                    throw Exception("ファイルのダウンロードに失敗しました: ${fileResponse.status}")
                }

                // With fileName "a.jar" this creates something like "plugin-123-a.jar", keeping
                // the original extension.
                tempFile = File.createTempFile("plugin-","-$fileName")
                val channel = fileResponse.bodyAsChannel()
                // The body is streamed straight to disk rather than held in memory, and use closes
                // both streams.
                tempFile.outputStream().use { output ->
                    channel.toInputStream().use { input ->
                        input.copyTo(output)
                    }
                }
                tempFile
            } catch (e: Exception) {
                println("プラグインのダウンロードに失敗しました: ${e.message}")
                // A partly written file is of no use to the caller.
                tempFile?.delete()
                null
            }
        }
    }

    /**
     * GET リクエストを送信する
     * @param url リクエストするURL
     * @param acceptHeader Acceptヘッダの値
     * @return レスポンスボディの文字列
     */
    protected suspend fun getRequest(url: String, acceptHeader: String): String {
        return withContext(Dispatchers.IO) {
            val response = httpClient.prepareRequest {
                url(url)
                headers {
                    append("Accept", acceptHeader)
                    append("User-Agent", "mpm")
                }
                method = HttpMethod.Get
            }.execute()

            // Unlike downloadFile, failures here propagate to the caller as exceptions.
            if (!response.status.isSuccess()) {
                throw Exception("リクエストが失敗しました: ${response.status}")
            }

            response.bodyAsText()
        }
    }
}
