/*
 * Plays this feed item's audio by handing it to Core.playAudio.
 */
package tech.dorravik.gstalk

@JvmName("playFeedItemFromMessagesScreen")
suspend fun FeedItem.playFeedItem() {
    Core.playAudio(this)
}
