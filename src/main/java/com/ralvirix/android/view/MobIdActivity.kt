/*
 * Runs the verification flow in one fragment container. It starts with StartFragment and follows
 * the shared session status from SessionManager. A status is acted on only when it differs from
 * the previous one. Conference start swaps in ConferenceFragment with the session's host and room.
 * Either stop status ends observation, returns RESULT_OK and finishes. The session is cleared only
 * when the activity is destroyed for good.
 */
package com.ralvirix.android.view

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.facebook.react.modules.core.PermissionListener
import com.ralvirix.android.R
import com.ralvirix.android.SessionManager
import com.ralvirix.android.http.repository.MobIdSession
import com.ralvirix.android.model.ConferenceStatus
import org.jitsi.meet.sdk.JitsiMeetActivityInterface

class MobIdActivity : FragmentActivity(), JitsiMeetActivityInterface {

    private val sessionManager by lazy { SessionManager.init() }

    private var currentFragment: String? = null
    /**
     * Kept per activity instance, so a recreated activity handles the first observed status again;
     * startConversation then skips if the conference fragment was restored.
     */
    private var previousStatus: ConferenceStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mobid_start)
        // Tracks the shown fragment by class name; startConversation compares against it to avoid
        // opening the conference twice. A recreated activity keeps the fragment it restored.
        currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass?.simpleName
            ?: StartFragment::class.java.simpleName
        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // itself.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container,
                StartFragment(),
                "startFragment")
            .commit()

        sessionManager.session.observe(this, object : Observer<MobIdSession?> {
            override fun onChanged(session: MobIdSession?) {
                checkStatus(session)
            }
        })
    }

    private fun checkStatus(session: MobIdSession?) {
        session?.run {
            // Repeated updates with the same status are dropped, so CONFERENCE_START reaches
            // startConversation once per change.
            if (status == previousStatus) return
            previousStatus = status
            when (status) {
                ConferenceStatus.CONFERENCE_START -> startConversation(this)
                ConferenceStatus.CONFERENCE_STOPPED,
                ConferenceStatus.CONFERENCE_STOP -> {
                    sessionManager.stopObserving()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else -> {}
            }
        }
    }

    private fun startConversation(session: MobIdSession) {
        if (currentFragment == ConferenceFragment::class.simpleName) return
        // Host and room must be set whenever the status is CONFERENCE_START; if either is null,
        // these lines throw.
        val host = session.conference!!.jitsiHost!!
        val room = session.conference!!.jitsiRoom!!
        val fragment = ConferenceFragment.getInstance(host, room)
        currentFragment = ConferenceFragment::class.java.simpleName
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, "Conversation Fragment")
            .commit()
    }

    override fun onDestroy() {
        // A configuration change recreates the activity, and the session goes on in the new one.
        if (!isChangingConfigurations) sessionManager.clear()
        super.onDestroy()
    }

    override fun requestPermissions(
        permissions: Array<out String>?,
        requestCode: Int,
        listener: PermissionListener?
    ) = Unit

}
