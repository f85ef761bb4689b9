/*
 * Builds the settings-side dialogs for a MainActivity: server latency, broadcast notices, a help
 * text, an admin menu, and a sound dialog with device choice, speaker and microphone tests, a
 * bitrate estimate and cache clearing. Network and audio work runs in coroutines launched on the
 * activity, and results or errors are reported through Core.say. The sound dialog and testMic
 * share micTestJob: testMic stores the running job, and dismissing the sound dialog cancels it.
 * The microphone test refuses to start while any recording, voice connection or PTT is active, and
 * its cleanup only touches the recording generation it started.
 */
package tech.dorravik.gstalk

import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.provider.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.widget.ScrollView

/** Menus de ajuda, administração, avisos, sons e testes de áudio. */
object AdvancedUi {

    /**
     * Announces the value returned by Core.api.ping as milliseconds; any exception is announced
     * with its message instead.
     */
    fun ping(act: MainActivity) {
        act.lifecycleScopeLaunch {
            try { Core.say("Tempo de resposta do servidor: ${Core.api.ping()} milissegundos.", true) }
            catch (error: Exception) { Core.say("Não foi possível medir a conexão: ${error.message}", true) }
        }
    }

    fun notices(act: MainActivity) {
        act.lifecycleScopeLaunch {
            try {
                val response = Core.api.recentNotices()
                // A missing "notices" array gives an empty list, and null entries are dropped, so
                // list indices match the rows offered by Ui.choose below.
                val notices = response.optJSONArray("notices")
                    ?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() }
                    .orEmpty()
                // With nothing to show, an info dialog is opened and the coroutine returns before
                // building the chooser.
                if (notices.isEmpty()) {
                    Ui.info(act, "Mensagens para todos", "Nenhuma mensagem recente para todos."); return@lifecycleScopeLaunch
                }
                // Each row reads sender, formatted time and text; the chosen index looks up the
                // same filtered list to show the full text.
                Ui.choose(act, "Mensagens para todos", notices.map {
                    "${it.optString("sender_label")}, ${Core.timeOf(it.optString("created_at"))}: ${it.optString("text")}"
                }) { index -> Ui.info(act, "Mensagem para todos", notices[index].optString("text")) }
            } catch (error: Exception) {
                Core.say("Não foi possível carregar os avisos: ${error.message}", true)
            }
        }
    }

    fun help(act: MainActivity) {
        Ui.info(
            act,
            "Ajuda e atalhos",
            "Salas: criar, entrar, sair e abrir Opções da sala para renomear, excluir ou ajustar o áudio.\n" +
                "Mensagens: enviar e receber solicitações de amizade, abrir contatos e conversar. Nas opções da mensagem você pode responder, editar, copiar, encaminhar, fixar, apagar e baixar arquivos.\n" +
                "Push to Talk: escolha um contato e segure o botão para falar. Com TalkBack, toque duas vezes e mantenha o dedo na tela; solte para parar. Continue segurando para aguardar sua vez, ou solte para cancelar.\n" +
                "Perfil: mudar nome, usuário, foto e senha.\n" +
                "Configurações: sons, testes de áudio, acessibilidade, atualizações e administração.\n" +
                "Com teclado físico: Alt+1 a Alt+5 mudam de aba; Ctrl+M abre ou fecha o microfone; Ctrl+R grava no privado; Alt+A atende ou mostra a chamada; Alt+D recusa ou encerra; Alt+R repete o último áudio; Alt+H abre esta ajuda. F1 mede a conexão, F3 lê mensagens para todos e F5 abre a administração. Na aba Push to Talk, segure F9 ou Ctrl+Shift+Espaço e solte para parar. No botão PTT, Enter ou um toque duplo do TalkBack inicia; repita para encerrar. Toque duplo e segure também permite falar até soltar. Ir para chamada mostra os controles sem atender; Atender ou Alt+A atende a chamada recebida. Esc cancela PTT ou gravação. Shift+F10 abre as opções de um item.\n" +
                "Efeitos sonoros: Ctrl+1 a Ctrl+9 tocam os efeitos; Ctrl+0 pausa ou retoma. Os mesmos comandos têm botões na mesa de som."
        )
    }

    fun admin(act: MainActivity) {
        // With no current user, or a non-admin user, the method returns without opening any
        // dialog.
        val me = Core.me.value ?: return
        if (!me.isAdmin) return
        Ui.choose(act, "Administração do servidor",
            listOf("Pessoas online", "Chutar ou banir por e-mail", "Pessoas banidas", "Anúncio para todos")) { index ->
            when (index) { 0 -> AdminDialogs.online(act); 1 -> AdminDialogs.byEmail(act); 2 -> AdminDialogs.bans(act); 3 -> AdminDialogs.announce(act) }
        }
    }

    fun sound(act: MainActivity) {
        val container = Ui.vertical(act, 16)
        // The !! throws if the system returns no AudioManager, before any dialog is built.
        val audio = act.getSystemService(AudioManager::class.java)!!
        val deviceInfo = Ui.text(act, deviceSummary(audio))
        container.addView(deviceInfo)
        val playbackDevice = Ui.full(Ui.button(act, "Selecionar dispositivo da voz (fone ou alto-falante)") {
            // A listing failure is announced and treated as an empty list, so the info dialog
            // explaining when devices are available is shown.
            val devices = try { Core.voice.audioDevices() } catch (error: Exception) {
                Core.say("Não foi possível listar dispositivos: ${error.message}", true); emptyList()
            }
            if (devices.isEmpty()) {
                Ui.info(
                    act,
                    "Dispositivo de voz",
                    "Entre em uma sala ou chamada para escolher um dispositivo de voz. No Android, a entrada e a saída podem ser vinculadas pelo aparelho."
                )
            } else {
                // Each device is a pair: first is the label shown, second is the action invoked
                // when it is picked.
                Ui.choose(act, "Dispositivo da voz", devices.map { it.first }) { index ->
                    try { devices[index].second.invoke(); Core.say("Dispositivo de voz selecionado.") }
                    catch (error: Exception) { Core.say("Não foi possível selecionar o dispositivo: ${error.message}", true) }
                }
            }
        })
        container.addView(playbackDevice)
        container.addView(Ui.full(Ui.button(act, "Painel de som do Android") {
            // If launching the volume panel throws, the general sound settings screen is opened
            // instead; that second launch is not guarded.
            try { act.startActivity(Intent(Settings.Panel.ACTION_VOLUME)) }
            catch (_: Exception) { act.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS)) }
        }))
        container.addView(Ui.full(Ui.button(act, "Atualizar dispositivos de som") {
            // The summary is otherwise computed only once, when the dialog opens, so this
            // re-queries the AudioManager.
            deviceInfo.text = deviceSummary(audio); Core.say("Lista de dispositivos atualizada.")
        }))
        container.addView(Ui.full(Ui.button(act, "Testar alto-falante") {
            act.lifecycleScopeLaunch {
                try {
                    // The volume argument is on ToneGenerator's 0 to 100 scale.
                    val generator = ToneGenerator(AudioManager.STREAM_MUSIC, 65)
                    val started = try {
                        // check throws if startTone returns false, which the outer catch
                        // announces; the 600 ms wait outlasts the 500 ms beep, and finally
                        // releases the generator on every path.
                        check(generator.startTone(ToneGenerator.TONE_PROP_BEEP, 500))
                        delay(600)
                        true
                    } finally { generator.release() }
                    if (started) Core.say("Teste de alto-falante concluído. Foi emitido um sinal sonoro.")
                } catch (error: Exception) { Core.say("Teste de alto-falante falhou: ${error.message}", true) }
            }
        }))
        container.addView(Ui.full(Ui.button(act, "Testar microfone por 3 segundos") { testMic(act) }))
        // Cache figures are read once when the dialog opens and are not refreshed after the cache
        // is cleared.
        val cachedFiles = Core.media.cachedAudioFiles()
        val cachedBytes = cachedFiles.sumOf { it.length() }
        val kilobitsPerSecond = Core.prefs.bitrate
        // Kilobits per second times 3600 seconds, divided by 8 bits per byte and 1000 kB per MB;
        // for example 32 kbps gives 32 × 3600 / 8 / 1000 = 14.4 MB per hour.
        val megabytesPerHour = Core.prefs.bitrate * 3600.0 / 8.0 / 1000.0
        container.addView(Ui.text(
            act,
            "Áudio: Opus, $kilobitsPerSecond kbps. Estimativa: ${"%.1f".format(megabytesPerHour)} MB por hora. " +
                "Cache: ${cachedFiles.size} arquivos, ${Core.sizeText(cachedBytes)}."
        ))
        container.addView(Ui.full(Ui.button(act, "Apagar cache de áudios") {
            Ui.confirm(
                act,
                "Apagar cache de áudios",
                "Apagar os áudios temporários deste celular? A reprodução e a gravação locais serão interrompidas. As mensagens do servidor e os arquivos que você salvou continuam disponíveis.",
                "Apagar"
            ) {
                try {
                    // Any local recording is stopped before the cache is cleared, as the
                    // confirmation text warns.
                    Core.cancelRecording()
                    Core.media.clearHistoryCache()
                    Core.say("Cache de áudios apagado.", true)
                } catch (error: Exception) {
                    Core.say("Não foi possível limpar o cache: ${error.message}", true)
                }
            }
        }))
        val dialog = MaterialAlertDialogBuilder(act).setTitle("Dispositivos de som e testes")
            .setView(ScrollView(act).apply { addView(container) })
            .setNegativeButton("Fechar", null).show()
        Appearance.dialog(dialog)
        // Dismissing the dialog cancels a running microphone test, so its finally block can drop
        // the recording it owns.
        dialog.setOnDismissListener {
            micTestJob?.cancel()
            micTestJob = null
        }
    }

    private fun deviceSummary(audio: AudioManager): String {
        // Product names are deduplicated; an empty device list joins to a blank string and is
        // shown as the system default.
        val inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.productName.toString() }.distinct()
        val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.productName.toString() }.distinct()
        return "Entradas disponíveis: ${inputs.joinToString().ifBlank { "padrão do sistema" }}.\n" +
            "Saídas disponíveis: ${outputs.joinToString().ifBlank { "padrão do sistema" }}."
    }

    /**
     * Only one job reference is kept, so a second test started before dismissal replaces the first
     * in this field.
     */
    private var micTestJob: Job? = null

    /**
     * True when any of the app recording flag, the media recorder, a voice connection, PTT
     * transmission or PTT waiting is active.
     */
    private fun micBusy(): Boolean =
        Core.recording.value || Core.media.isRecording || Core.voice.connected.value ||
            Core.pttTransmitting.value || Core.pttWaiting.value

    private fun testMic(act: MainActivity) {
        // Checked before requesting the microphone and again inside withMic, since the state can
        // change while that call runs.
        if (micBusy()) {
            Core.say("Saia da sala ou chamada e termine o PTT ou a gravação antes do teste de microfone.", true)
            return
        }
        act.withMic {
            if (micBusy()) return@withMic
            micTestJob = act.lifecycleScopeLaunchJob {
                // Stays -1 until startRecording returns, so a failed start leaves the finally
                // block comparing against a value no recording is expected to have.
                var generationOwnedByTest = -1L
                try {
                    Core.say("Fale por 3 segundos. Sua gravação será reproduzida somente neste celular.", true)
                    Core.media.startRecording(Core.prefs.bitrate)
                    generationOwnedByTest = Core.media.recordingGeneration
                    // Dismissing the dialog cancels the job here; the CancellationException is
                    // rethrown instead of being announced as a failure.
                    delay(3000)
                    // If another recording has replaced this one, or it already stopped, the test
                    // ends without stopping or playing anything.
                    if (generationOwnedByTest != Core.media.recordingGeneration || !Core.media.isRecording) {
                        return@lifecycleScopeLaunchJob
                    }
                    // A null file from stopRecording is turned into an error that the catch below
                    // announces.
                    val file = Core.media.stopRecording()
                        ?: error("Nenhum áudio foi capturado.")
                    Core.media.play(file, "audio/ogg;codecs=opus")
                    Core.say("Reproduzindo o teste do microfone.")
                } catch (error: CancellationException) { throw error }
                  catch (error: Exception) { Core.say("Teste do microfone falhou: ${error.message}", true) }
                finally {
                    // Only cancel a recording that this test started
                    if (generationOwnedByTest == Core.media.recordingGeneration)
                        Core.media.cancelRecording()
                }
            }
        }
    }
}
