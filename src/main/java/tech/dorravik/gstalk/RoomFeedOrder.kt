package tech.dorravik.gstalk

/** Ordena os itens do feed pelo número depois do '-' na chave (0 quando não é número). */
class RoomFeedOrder : Comparator<FeedItem> {
  /**
   * Key "a-7" ranks 7; without '-', the whole key is parsed.
   */
  private val FeedItem.rank: Int get() = key.substringAfter('-').toIntOrNull() ?: 0
  override fun compare(first: FeedItem, second: FeedItem): Int = compareValues(first.rank, second.rank)
}
