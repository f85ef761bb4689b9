package tech.dorravik.gstalk

/** Liga o microfone do PTT se o botão ainda estiver segurado; devolve se continua segurado. */
suspend fun Core.preparePttMic(): Boolean {
    return try {
        if (!pttHeld) return false
        voice.setPttMic(true)
        // Reread the flag because the button may be released while the mic turns on.
        pttHeld
    } catch (_: Exception) {
        preparedPttPeer = null
        false
    }
}
