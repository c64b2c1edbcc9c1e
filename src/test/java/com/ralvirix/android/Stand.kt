package com.ralvirix.android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.os.Looper
import android.view.View
import com.ralvirix.android.http.repository.MobIdSession
import com.ralvirix.android.view.MobIdActivity
import java.io.File
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.VerificationServer

/** The verification server stand-in, started once for the tests' JVM, and its operator call. */
object Stand {
    private var running: VerificationServer? = null

    val server: VerificationServer
        get() = running ?: VerificationServer.start(File(System.getProperty("stub.server.dir"))).also { running = it }

    /** The operator's step: PUT {"status": ...} on the verification's path. */
    fun setStatus(verificationId: String, status: String) {
        server
        val connection = URL("https://api.service.example/api/v1.1/verifications/$verificationId/").openConnection() as HttpsURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write("{\"status\":\"$status\"}".toByteArray()) }
        check(connection.responseCode == 200) { "operator call answered ${connection.responseCode}" }
        connection.disconnect()
    }

    fun <T> withServerStopped(block: () -> T): T {
        server.stop()
        running = null
        return try { block() } finally { server }
    }
}

/** Runs the main looper until [value] gives non-null, while the IO threads do their work. */
fun <T> awaitMain(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Taps Start with camera and microphone granted and waits for the session it starts on the server stand-in. */
fun MobIdActivity.startSession(): MobIdSession {
    Stand.server
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
    findViewById<View>(R.id.buttonStart).performClick()
    return awaitMain { SessionManager.init().session.value }
}

/** Moves the main looper's clock on by one status poll. */
fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
