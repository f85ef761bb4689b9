// Stands in for the LiveKit Android SDK's TextureViewRenderer: a plain View that video tracks attach to (no EGL
// or decoded frames here), initialised by Room.initVideoRenderer and let go by release().
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {
    internal var initialized = false

    fun release() { initialized = false }
}
