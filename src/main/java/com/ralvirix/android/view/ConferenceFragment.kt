/*
 * Hosts a Jitsi meeting view in the layout's container and joins the room named in the fragment
 * arguments once the view exists. Above the call it shows a stage button driven by the shared
 * session. getInstance stores host and room in the arguments, and the private providers read them
 * back when joining. Permission checks go to the fragment's context, permission requests are
 * ignored, and the meeting view is disposed with the fragment's view.
 */
package com.ralvirix.android.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.facebook.react.modules.core.PermissionListener
import com.ralvirix.android.R
import com.ralvirix.android.SessionManager
import com.ralvirix.android.model.provideButtonText
import com.ralvirix.android.view.camera.CameraActivity
import org.jitsi.meet.sdk.JitsiMeetActivityInterface
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.jitsi.meet.sdk.JitsiMeetView
import org.jitsi.meet.sdk.JitsiMeetViewListener
import java.net.URL

class ConferenceFragment : Fragment(),
    JitsiMeetActivityInterface,
    JitsiMeetViewListener {

    private var jitsiView: JitsiMeetView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_jitsi, container, false)
        // Built in code and added at index 0, so it sits beneath any children the layout already
        // placed in that container.
        jitsiView = JitsiMeetView(requireContext()).also { meet ->
            view.findViewById<FrameLayout>(R.id.container).addView(meet, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Joins with audio and video on and call integration turned off.
        jitsiView?.join(
            JitsiMeetConferenceOptions.Builder()
                .setServerURL(URL(provideHost(this)))
                .setRoom(provideRoom(this))
                .setAudioMuted(false)
                .setVideoMuted(false)
                .setAudioOnly(false)
                .setFeatureFlag("call-integration.enabled", false)
                .build()
        )
        // The stage's button above the call: its text follows the session's status, and a tap
        // opens the camera for that stage.
        val stageButton = view.findViewById<Button>(R.id.buttonStage)
        // Observed through viewLifecycleOwner, so updates stop with the view; a null session or
        // status leaves the button unchanged.
        SessionManager.init().session.observe(viewLifecycleOwner) { session ->
            val status = session?.status ?: return@observe
            stageButton.setText(status.provideButtonText())
            // The listener is replaced on every update, so a tap uses the latest id, status and
            // token.
            stageButton.setOnClickListener {
                startActivity(CameraActivity.getLauncher(requireContext(), session.verificationId.orEmpty(), status, session.token.orEmpty()))
            }
        }
    }

    override fun onConferenceTerminated(data: MutableMap<String, Any>?) = Unit

    override fun onConferenceJoined(data: MutableMap<String, Any>?) = Unit

    override fun onConferenceWillJoin(data: MutableMap<String, Any>?) = Unit

    /**
     * Never calls the listener back.
     */
    override fun requestPermissions(
        permissions: Array<out String>?,
        requestCode: Int,
        listener: PermissionListener?
    ) = Unit

    override fun checkPermission(permission: String, pid: Int, uid: Int): Int {
        return requireContext().checkPermission(permission, pid, uid)
    }

    override fun checkSelfPermission(permission: String?): Int {
        return requireContext().checkSelfPermission(permission ?: "")
    }

    override fun onDestroyView() {
        // The field still points at the disposed view; the next onCreateView assigns a new one.
        jitsiView?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val EXTRA_HOST = "EXTRA_SERVER_URL"
        private const val EXTRA_ROOM = "EXTRA_ROOM"

        private fun provideHost(fragment: ConferenceFragment) =
            (fragment.arguments?.getString(EXTRA_HOST) ?: "")
                .let { host ->
                    if (host.startsWith("https://") || host.startsWith("http://")) host else "https://$host"
                }

        private fun provideRoom(fragment: ConferenceFragment) =
            fragment.arguments?.getString(EXTRA_ROOM) ?: ""

        fun getInstance(
            host: String,
            room: String
        ): ConferenceFragment {
            // Arguments are restored when the system recreates the fragment, so host and room
            // remain available to onViewCreated.
            return ConferenceFragment().apply {
                arguments = Bundle()
                arguments?.putString(EXTRA_HOST, host)
                arguments?.putString(EXTRA_ROOM, room)
            }
        }
    }

}
