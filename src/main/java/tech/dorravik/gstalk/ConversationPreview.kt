package tech.dorravik.gstalk

/** Prévia da última mensagem de uma conversa, na lista de contatos. */
data class ConversationPreview(val lastId: Int, val text: String, val time: String)
