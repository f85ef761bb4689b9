/*
 * Stores up to nine audio files in app storage and decodes each into 48 kHz mono samples kept in
 * 16-bit scale, then plays them either through a local MediaPlayer only or also summed into the
 * outgoing capture by Mixer. play and control run under the commands mutex and share the plays
 * list with finish; Mixer keeps its own mixing list behind its monitor lock, because the audio
 * thread reads it. init must run before any slot call, since dir is lateinit. A shared playback
 * calls Core.voice.beginEffect before it enters the mixer, and endEffect is launched once no
 * mixing playback remains.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import io.livekit.android.audio.AudioProcessorInterface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Efeitos sonoros em 9 slots. Partilhados, os samples somam-se ao microfone
 *  num [AudioProcessorInterface] do LiveKit; o monitor local toca o arquivo
 *  num MediaPlayer. A decodificação reamostra para 48 kHz mono e limita a
 *  120 s. */
object Effects {
    const val SLOTS = 9
    private const val RATE = 48000
    private const val MAX_SECONDS = 120
    /**
     * Limit on bytes copied by set, 10 × 1024 × 1024 = 10,485,760.
     */
    private const val MAX_BYTES = 10L * 1024 * 1024

    private lateinit var dir: File
    /**
     * Decoded samples per slot; null until set or a shared play fills it, and cleared again by
     * remove.
     */
    internal val pcm = arrayOfNulls<FloatArray>(SLOTS)
    /**
     * Active playbacks, oldest first; control acts on the last one, and finish is the only place
     * that removes entries.
     */
    private val plays = ArrayList<Playback>()

    /** Uma reprodução: samples para a mistura (null quando só toca no monitor
     *  local) e o MediaPlayer do monitor. */
    class Playback(val samples: FloatArray?) {
        var monitor: MediaPlayer? = null
        var paused = false
        // Fractional read index into samples; Mixer advances it by its step per output frame, and
        // a paused playback keeps it so resume continues from the same point.
        var samplePos = 0.0
    }
    private val commands = Mutex()
    /**
     * Bumped by stopAll so that play calls captured before the bump return without starting.
     */
    private var generation = 0

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "efeitos").apply { mkdirs() }
    }

    // ---- biblioteca de efeitos ----

    fun fileOf(slot: Int): File? =
        dir.listFiles()?.firstOrNull { it.name.startsWith("efeito_$slot.") }

    /**
     * The name is returned only while the slot's file exists, so a leftover preference with no
     * file still reads as empty.
     */
    fun nameOf(slot: Int): String? = fileOf(slot)?.let { Core.prefs.effectName(slot) }

    /**
     * Slots are 0-based but shown 1-based: slot 0 gives "Efeito 1: vazio" when empty.
     */
    fun label(slot: Int): String =
        "Efeito ${slot + 1}: ${nameOf(slot) ?: "vazio"}"

    /** Guarda o arquivo escolhido no slot, valida o formato e atualiza o cache.
     *  Lança exceção com mensagem amigável se o arquivo não abrir, não for
     *  áudio ou passar do limite de 10 MB. */
    suspend fun set(ctx: Context, slot: Int, uri: Uri, displayName: String) =
        withContext(Dispatchers.IO) {
            // Extension example: "Bell.MP3" gives "mp3", a name with no dot gives "audio", and
            // take(5) shortens anything longer than five characters.
            val ext = displayName.substringAfterLast('.', "audio").lowercase().take(5)
            // Copies into a separate name so the current effect survives if the copy or decode
            // fails.
            val temp = File(dir, "novo_$slot.$ext")
            var total = 0L
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                temp.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Checked before writing, so the partial file is closed and deleted
                        // without ever passing the limit.
                        if (total > MAX_BYTES) {
                            output.close()
                            temp.delete()
                            throw IllegalStateException("O arquivo passa de 10 MB. Escolha um efeito menor.")
                        }
                        output.write(buf, 0, n)
                    }
                }
            } ?: throw IllegalArgumentException("Não foi possível abrir o arquivo.")
            // Decoding here is the format check; any decoder exception becomes one friendly
            // message and the temp copy is deleted.
            val decoded = try { decode(temp) } catch (e: Exception) {
                temp.delete()
                throw IllegalStateException("Formato de áudio não reconhecido.")
            }
            // Clears every old efeito_slot.* file, whatever its extension, so fileOf finds only
            // the new one.
            remove(slot)
            temp.renameTo(File(dir, "efeito_$slot.$ext"))
            pcm[slot] = decoded
            // The extension is dropped from the stored name: "Bell.mp3" is saved as "Bell".
            Core.prefs.setEffectName(slot, displayName.substringBeforeLast('.'))
        }

    fun remove(slot: Int) {
        dir.listFiles()?.filter { it.name.startsWith("efeito_$slot.") }?.forEach { it.delete() }
        pcm[slot] = null
        Core.prefs.setEffectName(slot, null)
    }

    /** Toca localmente, sem afetar a voz. */
    suspend fun preview(slot: Int) = play(slot, shared = false)

    /** Toca o efeito; com shared ele entra também na sala. */
    suspend fun play(slot: Int, shared: Boolean = true) {
        // Captured before waiting for the lock, so a stopAll that happens while this call waits or
        // decodes cancels it.
        val currentGeneration = generation
        commands.withLock {
        if (currentGeneration != generation) return
        val file = fileOf(slot) ?: return Core.say(
            "Efeito ${slot + 1} está vazio. Configure em Configurações, Efeitos sonoros.", true)
        if (shared && !Core.voice.connected.value) {
            return Core.say("Entre numa sala de voz ou numa chamada para tocar o efeito.", true)
        }
        val samples = if (shared) {
            // Only shared playback needs samples; a cache miss is decoded on the IO dispatcher and
            // stored for later plays.
            pcm[slot] ?: withContext(Dispatchers.IO) { decode(file) }.also { pcm[slot] = it }
        } else null
        // Re-checked after the decode suspension, since stopAll may have run meanwhile.
        if (currentGeneration != generation) return
        // Uma reprodução só local substitui as outras reproduções locais;
        // os efeitos partilhados continuam.
        if (!shared) plays.filter { it.samples == null }.forEach { finish(it) }
        val playback = Playback(samples)
        plays.add(playback)
        try {
            try {
                // A shared playback whose monitor failed keeps a null monitor, so startMonitor
                // later does nothing for it.
                prepareMonitor(playback, file)
            } catch (error: Exception) {
                releaseMonitor(playback)
                // Na partilha, a falha do monitor local não impede o efeito na sala.
                if (!shared) throw error
            }
            if (shared) {
                // The voice side is told first; if finish removed this playback meanwhile, for
                // example through stopAll, it returns without entering the mixer.
                Core.voice.beginEffect()
                if (!plays.contains(playback)) return
                Mixer.start(playback)
            }
            startMonitor(playback)
        } catch (error: Exception) {
            // Any failure after the add removes the playback and frees its player before the
            // exception propagates.
            finish(playback)
            throw error
        }
        }
    }

    private fun prepareMonitor(playback: Playback, file: File) {
        val player = MediaPlayer()
        // Assigned before setDataSource and prepare, so releaseMonitor in play's catch also frees
        // a player that failed halfway.
        playback.monitor = player
        player.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        player.setDataSource(file.absolutePath)
        // A local-only playback ends completely, while a shared one only drops its player and
        // keeps mixing until its samples run out.
        player.setOnCompletionListener {
            if (playback.samples == null) finish(playback) else releaseMonitor(playback)
        }
        player.setOnErrorListener { _, _, _ ->
            if (playback.samples == null) finish(playback) else releaseMonitor(playback)
            true
        }
        // Synchronous prepare; it throws on unreadable files, which play handles.
        player.prepare()
    }

    /** Se o monitor falhar, uma reprodução partilhada segue só na sala; uma
     *  reprodução só local é encerrada. */
    private fun startMonitor(playback: Playback) {
        try {
            playback.monitor?.start()
        } catch (error: IllegalStateException) {
            releaseMonitor(playback)
            if (playback.samples == null) {
                finish(playback)
                throw error
            }
        }
    }

    /**
     * Returns at once when there is no player, so repeated calls are harmless.
     */
    private fun releaseMonitor(playback: Playback) {
        val player = playback.monitor ?: return
        playback.monitor = null
        // Listeners are cleared before release so no late callback calls finish on this playback.
        player.setOnCompletionListener(null)
        player.setOnErrorListener(null)
        player.release()
    }

    internal fun finish(playback: Playback) {
        // Idempotent: a playback already removed from plays is not finished twice.
        if (!plays.remove(playback)) return
        releaseMonitor(playback)
        Mixer.remove(playback)
        if (playback.samples != null && !Mixer.active()) {
            // finish is not a suspend function and can run from player callbacks, so endEffect is
            // launched on Core.scope; it is sent only when the last mixing playback is gone.
            Core.scope.launch { Core.voice.endEffect() }
        }
    }

    /** Controla o último efeito em reprodução. */
    suspend fun control(command: String) {
        commands.withLock {
        val playback = plays.lastOrNull() ?: return Core.say("Nenhum efeito em reprodução.")
        when (command) {
            "pause" -> {
                if (!playback.paused) {
                    // Leaving the mixer stops the sum immediately while samplePos is kept for
                    // resume.
                    Mixer.remove(playback)
                    try {
                        playback.monitor?.pause()
                    } catch (_: IllegalStateException) {
                        // A player that cannot pause is released; resume then continues without a
                        // monitor.
                        releaseMonitor(playback)
                    }
                    playback.paused = true
                    if (playback.samples != null) Core.voice.endEffect()
                }
                Core.say("Efeito pausado.")
            }
            "resume" -> {
                if (playback.paused) {
                    if (playback.samples != null) {
                        Core.voice.beginEffect()
                        // Same check as in play: a playback finished during beginEffect is not put
                        // back in the mixer.
                        if (!plays.contains(playback)) return
                        Mixer.start(playback)
                    }
                    startMonitor(playback)
                    // Set only after startMonitor returns; if a local-only start fails, finish has
                    // already dropped the playback.
                    playback.paused = false
                }
                Core.say("Efeito em reprodução.")
            }
            "stop" -> { finish(playback); Core.say("Efeito parado.") }
            else -> throw IllegalArgumentException("Comando de efeito desconhecido.")
        }
        }
    }

    fun stopAll() {
        generation++
        plays.toList().forEach(::finish)
    }

    // ---- decodificação (MediaCodec) ----

    internal fun decode(file: File): FloatArray {
        val extractor = MediaExtractor()
        // A failure releases the extractor, and the codec once created, before it is passed on.
        var created: MediaCodec? = null
        try {
        extractor.setDataSource(file.absolutePath)
        // Uses the first track whose MIME type starts with "audio/"; a file with none fails with
        // an exception.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw IllegalArgumentException("sem áudio")
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        created = codec
        codec.configure(format, null, null, 0)
        codec.start()
        // These are vars because INFO_OUTPUT_FORMAT_CHANGED can report a different rate or channel
        // count than the container.
        var inRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Initial capacity covers 4 s at 48 kHz.
        val mono = ArrayList<Float>(RATE * 4)
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        // Cap in mono frames at the input rate: 44.1 kHz gives 120 × 44100 = 5,292,000.
        val limit = MAX_SECONDS.toLong() * inRate
        while (!outputDone) {
            if (!inputDone) {
                // Timeout is 10,000 µs, so each pass waits at most 10 ms per buffer.
                val inIndex = codec.dequeueInputBuffer(10_000)
                if (inIndex >= 0) {
                    val buffer = codec.getInputBuffer(inIndex)!!
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) {
                        // An empty buffer flagged END_OF_STREAM tells the codec input has ended;
                        // output continues until it is echoed back.
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            when (val outIndex = codec.dequeueOutputBuffer(info, 10_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val out = codec.outputFormat
                    inRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }
                else -> if (outIndex >= 0) {
                    val buffer = codec.getOutputBuffer(outIndex)!!
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    // Reads the output as interleaved little-endian 16-bit PCM and keeps the short
                    // scale, without normalizing to ±1.
                    val shorts = buffer.asShortBuffer()
                    while (shorts.remaining() >= channels && mono.size < limit) {
                        var sum = 0f
                        repeat(channels) { sum += shorts.get() }
                        // Each frame is averaged across channels: stereo 100 and 300 gives 200,
                        // and a leftover partial frame is dropped.
                        mono.add(sum / channels)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    // Stops decoding once the 120 s cap is reached, even before end of stream.
                    if (mono.size >= limit) outputDone = true
                }
            }
        }
        codec.stop(); codec.release(); extractor.release()
        if (inRate == RATE) return mono.toFloatArray()
        // Reamostragem linear.
        val outSize = (mono.size.toLong() * RATE / inRate).toInt()
        val ratio = inRate.toDouble() / RATE
        return FloatArray(outSize) { i ->
            val pos = i * ratio
            val idx = pos.toInt()
            val frac = (pos - idx).toFloat()
            // Output frame 1 reads pos 0.91875: idx 0 and frac 0.91875, so it lies mostly toward
            // mono[1]; the last index is clamped so idx + 1 never overruns.
            val a = mono[idx]; val b = mono[(idx + 1).coerceAtMost(mono.size - 1)]
            a * (1 - frac) + b * frac
        }
        } catch (error: Exception) { created?.release(); extractor.release(); throw error }
    }

    // ---- mixer: soma os samples no áudio capturado ----

    object Mixer : AudioProcessorInterface {
        /**
         * Playbacks summed on the audio thread; it is read and changed only under this object's
         * lock.
         */
        private val mixing = ArrayList<Playback>()
        /** Com true, o microfone é substituído por silêncio e só os efeitos
         *  entram no buffer. */
        @Volatile var muteMic = true

        @Synchronized
        internal fun start(playback: Playback) {
            // A playback is never added twice, so a repeated start cannot sum it twice.
            if (!mixing.contains(playback)) mixing.add(playback)
        }
        @Synchronized
        internal fun remove(playback: Playback) { mixing.remove(playback) }
        @Synchronized fun active(): Boolean = mixing.isNotEmpty()

        override fun getName(): String = "gstalk-efeitos"
        /**
         * Always enabled; when there is nothing to do, processAudio returns early instead.
         */
        override fun isEnabled(): Boolean = true
        override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) = Unit
        override fun resetAudioProcessing(newRate: Int) = Unit

        override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
            val floats = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
            // Never reads past the float view, even if numFrames is larger.
            val frames = minOf(numFrames, floats.capacity())
            // Taxa de amostragem do buffer, supondo blocos de 10 ms.
            val bufferRate = numFrames * 100
            val ended = ArrayList<Playback>()
            synchronized(this) {
                // With no effects and the microphone live, the buffer is left untouched; with
                // muteMic on, silence is written even when nothing is mixing.
                if (mixing.isEmpty() && !muteMic) return
                // Example: 480 frames gives bufferRate 48000 and step 1.0; 160 frames gives 16000
                // and step 3.0, reading every third sample without interpolation.
                val step = RATE.toDouble() / bufferRate
                for (i in 0 until frames) {
                    var sample = if (muteMic) 0f else floats.get(i)
                    val iterator = mixing.iterator()
                    while (iterator.hasNext()) {
                        val playback = iterator.next()
                        val position = playback.samplePos.toInt()
                        // Only playbacks with samples are ever started in the mixer, as play and
                        // resume check samples before calling start.
                        val samples = playback.samples!!
                        // No fim dos samples, sai da mistura e é encerrado fora do lock.
                        if (position >= samples.size) { iterator.remove(); ended.add(playback) }
                        else {
                            sample += samples[position]
                            playback.samplePos += step
                        }
                    }
                    // The sum is clamped to the 16-bit range, since the decoded samples use that
                    // scale.
                    floats.put(i, sample.coerceIn(-32768f, 32767f))
                }
            }
            // finish is launched on Core.scope instead of running on the audio thread, after the
            // lock is released.
            if (ended.isNotEmpty()) Core.scope.launch { ended.forEach { finish(it) } }
        }
    }
}
