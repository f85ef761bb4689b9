/*
 * Streams a content URI into the OkHttp request in 256 KiB chunks and reports the percentage sent
 * whenever a chunk changes it. The content length it declares is the size the caller gave.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Corpo de upload que lê do content:// em streaming e reporta o progresso. */
class UploadRequestBody(
    private val mime: String,
    private val size: Long,
    private val ctx: Context,
    private val uri: Uri,
    private val progress: (Int) -> Unit,
) : RequestBody() {
    override fun contentType() = mime.toMediaType()

    override fun contentLength(): Long = size

    override fun writeTo(sink: BufferedSink) {
        // A null stream from the resolver becomes an IllegalArgumentException.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(256 * 1024)
            var sent = 0L
            var lastPct = -1
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                // With zero or negative size, every chunk reports 100; with size 1000 and 300
                // bytes sent, it reports 30.
                val pct = if (size > 0) (sent * 100 / size).toInt() else 100
                if (pct != lastPct) {
                    lastPct = pct
                    progress(pct)
                }
            }
        } ?: throw IllegalArgumentException("Não foi possível abrir o arquivo.")
    }
}
