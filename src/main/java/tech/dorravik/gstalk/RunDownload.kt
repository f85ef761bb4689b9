/*
 * Downloads the update into dest and announces progress once per 25% band, then opens the file in
 * the package installer through a FileProvider URI; any exception plays the error sound and
 * announces its message.
 */
package tech.dorravik.gstalk

suspend fun MainActivity.runDownload(info: ClientVersion, dest: java.io.File) {
    // Starts at -1 so the first callback, e.g. 0% (band 0), is announced.
    var lastStep = -1
    try {
        Core.api.downloadUpdate(info, dest) { pct ->
            if (pct / 25 != lastStep) { lastStep = pct / 25
                Core.say("Baixando: $pct%") }   // aviso a cada 25%
        }
        // Abre o instalador de pacotes com o APK baixado.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            this, "$packageName.arquivos", dest)
        // The read grant lets the installer open the file.
        startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Core.sounds.play("error")
        Core.say("Falha ao baixar a atualização: ${e.message}", true)
    }
}
