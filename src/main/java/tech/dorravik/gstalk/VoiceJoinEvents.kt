package tech.dorravik.gstalk

import io.livekit.android.room.Room

/** Atende os eventos da sala principal; não termina enquanto durar a inscrição. */
internal suspend fun collectJoinEvents(voice: Voice, room: Room) {
    // The collector is bound to this room, so events from a replaced main room are ignored.
    room.events.events.collect(VoiceJoinEventCollector(voice, room))
}
