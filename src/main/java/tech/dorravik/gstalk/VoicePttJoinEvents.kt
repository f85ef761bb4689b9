package tech.dorravik.gstalk

import io.livekit.android.room.Room

/** Atiende los eventos de la sala PTT; no termina mientras dure la suscripción. */
internal suspend fun collectPttJoinEvents(voice: Voice, room: Room) {
    // Only disconnect events matter here. All other events are received and dropped.
    room.events.events.collect(VoicePttJoinEventCollector(voice, room))
}
