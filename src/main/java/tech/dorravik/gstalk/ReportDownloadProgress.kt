package tech.dorravik.gstalk

/** Anuncia o progresso do download em porcentagem. */
fun reportDownloadProgress(pct: Int) = Core.say("Baixando: $pct%.")
