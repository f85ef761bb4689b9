package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.withLock

object Core {
  lateinit var api: Api
  var preparedPttPeer: String? = null
  var pttChannel: String? = null
  var pttGrant: String? = null
  @Volatile private var pttHeld = false
  private var pttQueueJob: Job? = null
  private var pttRenewJob: Job? = null
  private var pttStartSounded = false
  private var pttStarted = 0L
  private val pttContact = MutableStateFlow<Profile?>(null)
  private val pttTransmitting = MutableStateFlow(false)
  private val pttWaiting = MutableStateFlow(false)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  lateinit var voice: Voice
  // Stops again when the key was released or another contact was chosen while the channel was being prepared.
  private suspend fun activatePtt(contact: Profile, grant: String?, connection: VoiceConnection?, micOpen: Boolean = false) {
    if (connection == null) throw ApiException(502, "Token do canal PTT ausente.")
    if (grant == null) throw ApiException(502, "Concessão PTT ausente.")
    pttGrant = grant
    if (!micOpen) voice.preparePtt(connection)
    preparedPttPeer = contact.id
    if (!pttHeld || pttContact.value?.id != contact.id) return stopPttLocked()
    if (!micOpen) voice.setPttMic(true)
    // Checked again because setPttMic suspends and the key may be released meanwhile.
    if (!pttHeld) return stopPttLocked()
    pttWaiting.value = false
    pttTransmitting.value = true
    pttStarted = System.currentTimeMillis()
    // Plays once per session; stopPttLocked resets the flag.
    if (!pttStartSounded) {
      sounds.play("pttStart")
      pttStartSounded = true
    }
    say("Transmitindo PTT privado para ${contact.label}.", true)
    startPttRenew()
    refreshServiceNotification()
  }
  private fun startPttRenew() {
    pttRenewJob?.cancel()
    pttRenewJob = scope.launch { pttRenewLoop() }
  }
  suspend fun releasePtt() {
    // Cleared before any suspension so an activatePtt still preparing sees the release at its next
    // check.
    pttHeld = false
    voice.mutePttNow()
    pttQueueJob?.cancel()
    pttQueueJob = null
    pttRenewJob?.cancel()
    pttRenewJob = null
    // NonCancellable lets the teardown and the server release finish even when the caller is being
    // cancelled.
    withContext(NonCancellable) {
      mutex.withLock { stopPttLocked() }
    }
  }
  private suspend fun stopPttLocked() {
    // Read before the reset, so the stop sound plays only after a start sound or a real
    // transmission.
    val wasActive = pttTransmitting.value || pttStartSounded
    val channel = pttChannel
    val grant = pttGrant
    pttTransmitting.value = false
    pttWaiting.value = false
    pttStartSounded = false
    pttChannel = null
    pttGrant = null
    voice.mutePttNow()
    // A mic failure is ignored so the channel and grant are still released.
    try { voice.setPttMic(false) } catch (_: Exception) {}
    if (wasActive) {
      sounds.play("pttStop")
      say("Transmissão PTT encerrada.")
    }
    if (channel != null) try {
      api.pttRelease(channel, grant)
    } catch (_: Exception) {}
    refreshServiceNotification()
  }
}
