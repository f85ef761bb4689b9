package tech.dorravik.gstalk

import io.livekit.android.room.Room

/** Atende os eventos da sala PTT; não termina enquanto durar a inscrição. */
internal suspend fun collectPttJoinEvents(voice: Voice, room: Room) {
    // Only disconnect events matter here. All other events are received and dropped.
    room.events.events.collect(VoicePttJoinEventCollector(voice, room))
}
