package com.ralvirix.example

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.os.Looper
import android.view.View
import com.ralvirix.android.R
import com.ralvirix.android.SessionManager
import com.ralvirix.android.view.ConferenceFragment
import com.ralvirix.android.view.MobIdActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: runs HostActivity under Robolectric against the server stand-in started from the
 * README, taps Start as a user would, and prints the library's screen and the session's status
 * each time they change, until the library finishes or the time limit runs out.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val opened = shadowOf(host).nextStartedActivityForResult
        val library = Robolectric.buildActivity(MobIdActivity::class.java, opened.intent).setup().get()
        val session = SessionManager.init().session
        val looper = shadowOf(Looper.getMainLooper())
        var shown = ""
        fun report() {
            val screen = when (val fragment = library.supportFragmentManager.findFragmentById(R.id.fragment_container)) {
                is ConferenceFragment -> "call screen, room " + session.value?.conference?.jitsiRoom
                else -> fragment?.javaClass?.simpleName + " screen"
            }
            val now = "$screen; session " + session.value?.let { "${it.verificationId}: ${it.status}" }
            if (now != shown) println("library: $now")
            shown = now
        }
        report()
        library.findViewById<View>(R.id.buttonStart).performClick()
        println("example: tapped Start; waits up to $LIMIT_SECONDS s for the library to finish")
        val end = System.currentTimeMillis() + LIMIT_SECONDS * 1000
        while (!library.isFinishing && System.currentTimeMillis() < end) {
            // Real time and the main looper's clock go on together, so the library polls every 3 s.
            Thread.sleep(500)
            looper.idleFor(Duration.ofMillis(500))
            report()
        }
        if (library.isFinishing) {
            shadowOf(host).receiveResult(opened.intent, shadowOf(library).resultCode, shadowOf(library).resultIntent)
        } else {
            println("example: time limit of $LIMIT_SECONDS s reached")
        }
    }

    private companion object {
        const val LIMIT_SECONDS = 300L
    }
}
