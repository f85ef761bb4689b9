package tech.dorravik.gstalk

/** A sessão venceu: logout forçado com a frase fixa de sessão expirada. */
suspend fun forceLogoutExpired() {
  // This takes the same path as a reason-based logout, with a fixed expiry message.
  Core.forcedLogout("Sua sessão expirou. Entre de novo.")
}
