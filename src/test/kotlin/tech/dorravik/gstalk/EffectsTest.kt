/*
 * Tests sound-effect slots in two ways. The first sets a slot from an audio file through settings,
 * previews it and removes it. The second plays slots into a room's voice with Ctrl+digit keys and
 * pauses, resumes and stops them. The WAV files are generated tones, so their length is known
 * exactly. Sent audio is observed through the room's people line, which shows "(falando)" while
 * sound reaches the voice, and through whether the local microphone is published.
 */
package tech.dorravik.gstalk

import android.net.Uri
import android.view.KeyEvent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * These shadows let clip playback and WAV decoding run under Robolectric.
 */
@Config(shadows = [host.ClipPlayer::class, host.WavExtractor::class])
class EffectsTest : SalasTest() {
    /** A 16-bit mono 48 kHz WAV holding [ms] of a loud 440 Hz tone. */
    private fun wav(name: String, ms: Int): File {
        // 48 samples per ms at 48 kHz. For example, 1000 ms gives 48000 samples, which is 96000
        // data bytes after the 44-byte header.
        val n = 48 * ms
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size field is the file length minus 8, that is 36 + data bytes.
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVE".toByteArray())
        // fmt chunk of 16 bytes: PCM format 1, one channel, 48000 Hz, byte rate 96000 (48000 × 2),
        // block align 2, 16 bits.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(48000).putInt(96000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(2 * n)
        // Amplitude 8000 out of 32767 keeps the tone loud without clipping.
        repeat(n) { b.putShort((8000 * sin(2 * PI * 440 * it / 48000)).toInt().toShort()) }
        return File(app.cacheDir, name).apply { writeBytes(b.array()) }
    }

    /**
     * Both Ctrl meta flags are set; time stamps the event, which the double Ctrl+0 below relies
     * on.
     */
    private fun ctrl(code: Int, time: Long = 0) = key(code, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON, time)

    /** The room's people line, as the LiveKit stand-in hears the sent audio. */
    private fun roster(line: String) = waitFor { line in root.texts() }

    @Test
    fun aSlotIsSetFromAnAudioFilePreviewedAndRemoved() {
        openApp()
        key(KeyEvent.KEYCODE_5, KeyEvent.META_ALT_ON)
        tap("Efeitos sonoros")
        // prefix = true matches an item by the start of its label.
        choose("Configurar efeitos sonoros", "Efeito 1: vazio", prefix = true)
        choose("Efeito 1: vazio", "Escolher arquivo de áudio", prefix = true)
        pickerReturns(Uri.fromFile(wav("buzina.wav", 1000)))
        heard("Efeito 1 configurado: buzina.")
        choose("Configurar efeitos sonoros", "Efeito 1: buzina", prefix = true)
        choose("Efeito 1: buzina", "Ouvir só para mim", prefix = true)
        waitFor { players.any { it.isPlaying } }
        // The player's duration matches the 1000 ms file.
        assertEquals(1000, players.last().duration)
        // A preview plays only locally and never starts the mixer.
        assertFalse(Effects.Mixer.active())
        choose("Efeito 1: buzina", "Remover", prefix = true)
        answer("Remover efeito 1")
        heard("Efeito 1 removido.")
        assertTrue("Efeito 1: vazio" in items("Configurar efeitos sonoros"))
    }

    @Test
    fun ctrlDigitsPlaySlotsIntoTheVoiceThenPauseResumeStop() {
        openApp()
        // Slot indexes start at 0, so slot 0 is played by Ctrl+1 and slot 1 by Ctrl+2.
        await { Effects.set(app, 0, Uri.fromFile(wav("longo.wav", 4000)), "longo.wav") }
        await { Effects.set(app, 1, Uri.fromFile(wav("curto.wav", 1000)), "curto.wav") }
        await { Core.createRoom("Palco", null) }
        enter("Palco")
        ctrl(KeyEvent.KEYCODE_3)
        // Slot 3 was never set, so only a hint is spoken.
        heard("Efeito 3 está vazio. Configure em Configurações, Efeitos sonoros.")

        ctrl(KeyEvent.KEYCODE_1)
        roster("Na sala: ana (falando)")
        assertTrue(lk.localParticipant.isMicrophoneEnabled)
        // The effect publishes the microphone track while the user's own mic state stays off.
        assertFalse(Core.voice.micOn.value)
        // A single Ctrl+0 pauses.
        ctrl(KeyEvent.KEYCODE_0, 1000)
        heard("Efeito pausado.")
        roster("Na sala: ana")
        tap("Efeitos sonoros (mesa de som)")
        choose("Efeitos sonoros (mesa de som)", "Retomar efeito", prefix = true)
        roster("Na sala: ana (falando)")
        // Two Ctrl+0 presses 200 ms apart stop the effect instead of pausing it.
        ctrl(KeyEvent.KEYCODE_0, 5000)
        ctrl(KeyEvent.KEYCODE_0, 5200)
        heard("Efeito parado.")
        roster("Na sala: ana")
        waitFor { !lk.localParticipant.isMicrophoneEnabled }

        // The short one plays out in the voice by itself and gives the microphone back.
        ctrl(KeyEvent.KEYCODE_2)
        waitFor { Effects.Mixer.active() }
        // Ending on its own, the short clip shuts the mixer and unpublishes the microphone.
        waitFor { !Effects.Mixer.active() && !lk.localParticipant.isMicrophoneEnabled }
    }
}
