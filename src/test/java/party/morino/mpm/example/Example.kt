package party.morino.mpm.example

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import party.morino.mpm.infrastructure.downloader.AbstractPluginDownloader

/** A JSON index naming the plug-in file's address. */
@Serializable
data class Index(val url: String)

/** The caller's part: reads the index, then downloads the file it names. */
class IndexDownloader: AbstractPluginDownloader() {
    /** @return the downloaded temp file, or `null` if the download failed */
    suspend fun download(indexUrl: String): File? {
        val index = json.decodeFromString<Index>(getRequest(indexUrl, "application/json"))
        return downloadFile(index.url, index.url.substringAfterLast('/'))
    }
}

fun main(args: Array<String>) = runBlocking {
    println(IndexDownloader().download(args[0]))
}
