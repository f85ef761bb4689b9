/*
 * Holds one video track together with its key, display name and a local flag.
 */
package tech.dorravik.gstalk

import io.livekit.android.room.track.VideoTrack

data class VideoEntry(val key: String, val name: String, val track: VideoTrack, val local: Boolean)
