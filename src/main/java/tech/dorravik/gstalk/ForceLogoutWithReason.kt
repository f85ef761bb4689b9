package tech.dorravik.gstalk

/** Logout forçado com o motivo recebido. */
suspend fun forceLogoutWithReason(reason: String) {
  // The reason text is passed to forcedLogout unchanged.
  Core.forcedLogout(reason)
}
