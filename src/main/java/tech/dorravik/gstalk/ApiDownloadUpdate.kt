/*
 * Streams an update to dest on the IO dispatcher, hashing each chunk with SHA-256 as it is written
 * and reporting progress at each new tenth. A path outside the fixed prefix is refused before any
 * request is made. A hash mismatch deletes the file and throws.
 */
package tech.dorravik.gstalk

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Baixa a nova versão do APK e confere o SHA-256 antes de liberar a instalação.
 * Reportagem de progresso a cada 10%. Só aceita o caminho oficial de download.
 */
suspend fun Api.downloadUpdate(info: ClientVersion, dest: File, progress: (Int) -> Unit) =
    withContext(Dispatchers.IO) {
        val path = info.downloadPath
            ?: throw ApiException(404, "Atualização não encontrada.")
        if (!path.startsWith("/v1/client/download/android/")) {
            throw ApiException(400, "Endereço de atualização inválido.")
        }
        // Zero turns off the read timeout so that slow, large downloads are not cut off, and the
        // other settings come from the shared client.
        val client = http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        client.newCall(build("GET", path, null, false)).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "Não foi possível baixar a atualização.")
            val body = resp.body ?: throw ApiException(500, "Atualização vazia.")
            // info.size is used only when the response length is unknown or zero.
            val total = if (body.contentLength() > 0) body.contentLength() else info.size
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            var lastPct = -1
            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { out ->
                val input = body.byteStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    done += read
                    if (total > 0) {
                        val pct = (done * 100 / total).toInt()
                        // Compares tens by integer division: -1/10 is 0, so 0–9% never reports,
                        // 10% does, and 11–19% do not.
                        if (pct / 10 != lastPct / 10) {
                            lastPct = pct
                            progress(pct)
                        }
                    }
                }
            }
            val localSha = digest.digest().joinToString("") { "%02x".format(it) }
            val expected = info.sha256
            // A missing or blank expected hash skips the check.
            if (!expected.isNullOrBlank() && !localSha.equals(expected, ignoreCase = true)) {
                dest.delete()
                throw ApiException(500, "A atualização baixada não confere. Tente de novo.")
            }
        }
    }
