// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members that the
// library calls. JitsiMeetView is a plain view that keeps the options it joined; it renders no call.
package org.jitsi.meet.sdk

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.modules.core.PermissionAwareActivity
import java.net.URL

interface JitsiMeetActivityInterface : PermissionAwareActivity

interface JitsiMeetViewListener {
    fun onConferenceJoined(data: MutableMap<String, Any>?)
    fun onConferenceTerminated(data: MutableMap<String, Any>?)
    fun onConferenceWillJoin(data: MutableMap<String, Any>?)
}

class JitsiMeetConferenceOptions private constructor(
    val serverURL: URL?,
    val room: String?,
    val audioMuted: Boolean,
    val videoMuted: Boolean,
    val audioOnly: Boolean,
    val featureFlags: Map<String, Boolean>,
) {
    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null
        private var audioMuted = false
        private var videoMuted = false
        private var audioOnly = false
        private val featureFlags = mutableMapOf<String, Boolean>()

        fun setServerURL(url: URL) = apply { serverURL = url }
        fun setRoom(room: String) = apply { this.room = room }
        fun setAudioMuted(muted: Boolean) = apply { audioMuted = muted }
        fun setVideoMuted(muted: Boolean) = apply { videoMuted = muted }
        fun setAudioOnly(audioOnly: Boolean) = apply { this.audioOnly = audioOnly }
        fun setFeatureFlag(flag: String, value: Boolean) = apply { featureFlags[flag] = value }
        fun build() = JitsiMeetConferenceOptions(serverURL, room, audioMuted, videoMuted, audioOnly, featureFlags.toMap())
    }
}

class JitsiMeetView(context: Context) : FrameLayout(context) {
    /** The options of the call this view joined; null before join and after dispose. */
    var joinedOptions: JitsiMeetConferenceOptions? = null
        private set

    fun join(options: JitsiMeetConferenceOptions) {
        joinedOptions = options
    }

    fun dispose() {
        joinedOptions = null
    }
}
