package tech.dorravik.gstalk

/** Confirma a sessão chamando `resume`; falhar aqui é ignorado. */
suspend fun ensureSession() {
  // Any exception from resume is dropped, and callers get no failure signal.
  try { Core.resume() } catch (_: Exception) {}
}
