package tech.dorravik.gstalk

import android.net.Uri
import java.io.IOException

/** Grava os bytes do áudio no destino escolhido pelo usuário. */
suspend fun Core.saveAudio(uri: Uri, bytes: ByteArray) {
    val out = app.contentResolver.openOutputStream(uri)
        ?: throw IOException("Não foi possível abrir o destino.")
    // use closes the stream even when write throws.
    out.use { it.write(bytes) }
}
