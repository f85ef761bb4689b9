/*
 * Saves a message's file to the given uri through Core.downloadFile, using the screen's ctx.
 */
package tech.dorravik.gstalk

import android.net.Uri

@JvmName("downloadMessageFileFromMessagesScreen")
suspend fun MessagesScreen.downloadMessageFile(message: Message, uri: Uri) {
    Core.downloadFile(ctx, message, uri)
}
