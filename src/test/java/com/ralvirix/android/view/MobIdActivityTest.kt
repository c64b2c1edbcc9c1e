package com.ralvirix.android.view

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ralvirix.android.MobIdLauncher
import com.ralvirix.android.R
import com.ralvirix.android.SessionManager
import com.ralvirix.android.Stand
import com.ralvirix.android.awaitMain
import com.ralvirix.android.model.ConferenceStatus
import com.ralvirix.android.nextPoll
import com.ralvirix.android.startSession
import org.jitsi.meet.sdk.JitsiMeetView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MobIdActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sessions = SessionManager.init()

    private fun open(): ActivityController<MobIdActivity> =
        Robolectric.buildActivity(MobIdActivity::class.java, MobIdLauncher.getLauncher(app)).setup()

    @After
    fun runPostedClear() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherOpensStartScreen() {
        open().use { controller ->
            val activity = controller.get()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            assertTrue(shown is StartFragment)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonStart).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        }
    }

    @Test
    fun startCreatesSessionAndPollsWithItsToken() {
        open().use { controller ->
            val activity = controller.get()
            val session = activity.startSession()
            val stored = Stand.server.verification(session.verificationId)
            assertEquals("WAIT_INVITE", stored.status)
            assertEquals(stored.token, session.token)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonStart).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
            nextPoll()
            // The server answers a poll only for the session's bearer token.
            awaitMain { sessions.session.value?.takeIf { it !== session } }
        }
    }

    @Test
    fun deniedPermissionsShowTheirError() {
        val grantedToError = mapOf(
            emptyList<String>() to R.string.error_camera_micro_permission,
            listOf(CAMERA) to R.string.error_micro_permission,
            listOf(RECORD_AUDIO) to R.string.error_camera_permission,
        )
        for ((granted, error) in grantedToError) {
            shadowOf(app).denyPermissions(CAMERA, RECORD_AUDIO)
            shadowOf(app).grantPermissions(*granted.toTypedArray())
            open().use { controller ->
                val activity = controller.get()
                activity.findViewById<View>(R.id.buttonStart).performClick()
                val request = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), request.requestedPermissions)
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED }
                )
                shadowOf(Looper.getMainLooper()).idle()
                val shown = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                assertEquals(activity.getString(error), shown.text.toString())
                assertNull(sessions.session.value)
            }
        }
    }

    @Test
    fun conferenceStartJoinsTheCall() {
        open().use { controller ->
            val activity = controller.get()
            val session = activity.startSession()
            Stand.setStatus(session.verificationId!!, "CONFERENCE_START")
            nextPoll()
            val fragment = awaitMain {
                activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? ConferenceFragment
            }
            val call = fragment.requireView().findViewById<FrameLayout>(R.id.container).getChildAt(0) as JitsiMeetView
            val conference = sessions.session.value!!.conference!!
            assertEquals("https://jitsi.example", call.joinedOptions!!.serverURL.toString())
            assertEquals("https://" + conference.jitsiHost, call.joinedOptions!!.serverURL.toString())
            assertEquals(conference.jitsiRoom, call.joinedOptions!!.room)
        }
    }

    @Test
    fun recreatedActivityKeepsItsScreenAndSession() {
        open().use { controller ->
            val id = controller.get().startSession().verificationId!!
            // As on rotation: the restored screen stays the only one, and the session is still polled.
            assertEquals(1, controller.recreate().get().supportFragmentManager.fragments.size)
            Stand.setStatus(id, "CONFERENCE_START")
            nextPoll()
            awaitMain { controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as? ConferenceFragment }
            val activity = controller.recreate().get()
            assertEquals(1, activity.supportFragmentManager.fragments.size)
            Stand.setStatus(id, "CONFERENCE_STOP")
            nextPoll()
            awaitMain { activity.isFinishing.takeIf { it } }
        }
    }

    @Test
    fun conferenceStopFinishesWithResultOk() {
        for (stop in listOf(ConferenceStatus.CONFERENCE_STOP, ConferenceStatus.CONFERENCE_STOPPED)) {
            open().use { controller ->
                val activity = controller.get()
                val id = activity.startSession().verificationId!!
                Stand.setStatus(id, stop.id)
                nextPoll()
                awaitMain { activity.isFinishing.takeIf { it } }
                assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
                // Polling has stopped: a later change on the server is no longer fetched.
                Stand.setStatus(id, "SELFIE_1_START")
                nextPoll()
                Thread.sleep(500)
                nextPoll()
                assertEquals(stop, sessions.session.value?.status)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(sessions.session.value)
        }
    }
}
