package tech.dorravik.gstalk

/** Marca que uma atualização é obrigatória; sem versão conhecida, usa "nova". */
fun setUpdateRequired(latest: String?) {
  // A null version still sets the flag, storing "nova" instead.
  Core.updateRequired.value = latest ?: "nova"
}
