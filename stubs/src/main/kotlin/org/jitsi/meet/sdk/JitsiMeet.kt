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

/** The call's server and room; the other settings concern a rendered call, which there is none of. */
class JitsiMeetConferenceOptions private constructor(val serverURL: URL?, val room: String?) {
    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null

        fun setServerURL(url: URL) = apply { serverURL = url }
        fun setRoom(room: String) = apply { this.room = room }
        fun setAudioMuted(muted: Boolean) = this
        fun setVideoMuted(muted: Boolean) = this
        fun setAudioOnly(audioOnly: Boolean) = this
        fun setFeatureFlag(flag: String, value: Boolean) = this
        fun build() = JitsiMeetConferenceOptions(serverURL, room)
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
