/*
 * Sends a chosen file by passing its uri, name, size and mime type with the screen's ctx to
 * Core.sendFile.
 */
package tech.dorravik.gstalk

import android.net.Uri

@JvmName("sendAttachmentFromMessagesScreen")
suspend fun MessagesScreen.sendAttachment(uri: Uri, name: String, size: Long, mime: String) {
    Core.sendFile(ctx, uri, name, size, mime)
}
