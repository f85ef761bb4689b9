package tech.dorravik.gstalk

/** Marca a DM como lida se estiver visível; falhas são ignoradas. */
suspend fun markShownMessages() {
  // An exception from marking read never reaches the caller.
  try { Core.markDmReadIfVisible() } catch (_: Exception) {}
}
