// Stands in for WebRTC's stats types in the LiveKit Android SDK: plain holders; the stand-in Room fills one
// "outbound-rtp" audio entry from the time its microphone has been on.
package livekit.org.webrtc

interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

class RTCStats(val timestampUs: Double, val type: String, val members: Map<String, Any>)
