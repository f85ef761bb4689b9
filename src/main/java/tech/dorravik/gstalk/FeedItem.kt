/*
 * Describes one feed row; it counts as audio when audioId is positive, and senderId defaults to
 * the attached message's sender.
 */
package tech.dorravik.gstalk

data class FeedItem(
    val key: String,
    val author: String,
    val text: String,
    val time: String,
    val audioId: Int = 0,
    val audioScope: String? = null,
    val codec: String? = null,
    val system: Boolean = false,
    val msg: Message? = null,
    val senderId: String? = msg?.senderId,
) {
    val isAudio: Boolean get() = audioId > 0
}
