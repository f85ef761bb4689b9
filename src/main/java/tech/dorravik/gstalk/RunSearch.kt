/*
 * Searches the profile's messages and lists the matches in a chooser. Picking a match scrolls the
 * feed to it if that message is already loaded.
 */
package tech.dorravik.gstalk

internal suspend fun MessagesScreen.runSearch(profile: Profile, query: String) {
    // Failures are reported and stop the search.
    val results = try { Core.api.searchMessages(profile.id, query.trim()) } catch (e: Exception) { Core.say("Erro na busca: ${e.message}", true); return }
    if (results.isEmpty()) { Core.say("Nada encontrado.", true); return }
    Ui.choose(ctx, "${results.size} resultado(s)", results.map { "${Core.nameOf(it.senderId)}, ${Core.timeOf(it.createdAt)}: ${it.text.take(160)}" }) { idx ->
        val pos = feedAdapter.currentList.indexOfFirst { it.msg?.id == results[idx].id }
        if (pos >= 0) feedList.scrollToPosition(pos) else Core.say("Essa mensagem não está entre as últimas carregadas.")
    }
}
