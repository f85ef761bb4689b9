package tech.dorravik.gstalk

/** Anuncia o progresso do envio. */
suspend fun Core.announceSendProgress(pct: Int) {
    // pct is spoken as given; for example, 42 yields "Enviando: 42%."
    say("Enviando: $pct%.")
}
