package tech.dorravik.gstalk

import io.livekit.android.room.Room

/** Atiende los eventos de la sala principal; no termina mientras dure la suscripción. */
internal suspend fun collectJoinEvents(voice: Voice, room: Room) {
    // The collector is bound to this room, so events from a replaced main room are ignored.
    room.events.events.collect(VoiceJoinEventCollector(voice, room))
}
