package com.ralvirix.android.view.camera

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralvirix.android.MobIdLauncher
import com.ralvirix.android.R
import com.ralvirix.android.SessionManager
import com.ralvirix.android.Stand
import com.ralvirix.android.awaitMain
import com.ralvirix.android.http.repository.MobIdRepository
import com.ralvirix.android.model.ConferenceStatus
import com.ralvirix.android.nextPoll
import com.ralvirix.android.startSession
import com.ralvirix.android.view.ConferenceFragment
import com.ralvirix.android.view.MobIdActivity
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun camera(intent: Intent) = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()

    private fun newVerification() = runBlocking {
        Stand.server
        MobIdRepository.getInstance().verification(ConferenceStatus.WAIT_INVITE).data!!
    }

    private fun CameraActivity.fragment() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @After
    fun runPosted() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stageButtonOpensCameraAndSavedPhotoIsUploaded() {
        val sessions = SessionManager.init()
        Robolectric.buildActivity(MobIdActivity::class.java, MobIdLauncher.getLauncher(app)).setup().use { call ->
            val id = call.get().startSession().verificationId!!
            Stand.setStatus(id, "CONFERENCE_START")
            nextPoll()
            awaitMain { call.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as? ConferenceFragment }
            Stand.setStatus(id, "DOCUMENTS_START")
            nextPoll()
            val stage = call.get().findViewById<Button>(R.id.buttonStage)
            awaitMain { stage.text.takeIf { it == app.getString(R.string.take_document_photo) } }
            stage.performClick()

            camera(shadowOf(call.get()).nextStartedActivity).use { controller ->
                controller.get().findViewById<View>(R.id.imageButtonShoot).performClick()
                awaitMain { controller.get().fragment() as? PhotoPreviewFragment }
                // Recreated, as on rotation: the preview stays on top.
                val activity = controller.recreate().get()
                assertTrue(activity.fragment() is PhotoPreviewFragment)
                val photo = File(activity.cacheDir, "photo1.jpeg")
                val shot = photo.readBytes()
                activity.findViewById<View>(R.id.imageButtonSave).performClick()
                awaitMain { activity.isFinishing.takeIf { it } }

                assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
                assertEquals(Uri.fromFile(photo), shadowOf(activity).resultIntent.data)
                val image = Stand.server.verification(id).images.single()
                assertEquals("PASSPORT", image.type)
                assertArrayEquals(shot, image.bytes)
                nextPoll()
                awaitMain { sessions.session.value?.images?.takeIf { it == listOf(image.id) } }
            }
        }
    }

    @Test
    fun galleryPhotoIsCopiedAndUploaded() {
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val session = newVerification()
        val picked = Uri.parse("content://gallery/images/7")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        camera(CameraActivity.getLauncher(app, session.verificationId!!, ConferenceStatus.SELFIE_1_START, session.token!!)).use { controller ->
            val activity = controller.get()
            activity.findViewById<View>(R.id.imageButtonGallery).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
            awaitMain { activity.fragment() as? PhotoPreviewFragment }
            activity.findViewById<View>(R.id.imageButtonSave).performClick()
            awaitMain { activity.isFinishing.takeIf { it } }

            assertEquals(picked, shadowOf(activity).resultIntent.data)
            val image = Stand.server.verification(session.verificationId).images.single()
            assertEquals("SELFIE", image.type)
            assertArrayEquals(bytes, image.bytes)
        }
    }

    @Test
    fun refusedUploadShowsServersMessageAndCancelGoesBack() {
        shadowOf(app).grantPermissions(CAMERA)
        val session = newVerification()
        camera(CameraActivity.getLauncher(app, session.verificationId!!, ConferenceStatus.SELFIE_2_START, "wrong")).use { controller ->
            val activity = controller.get()
            activity.findViewById<View>(R.id.imageButtonShoot).performClick()
            awaitMain { activity.fragment() as? PhotoPreviewFragment }
            activity.findViewById<View>(R.id.imageButtonSave).performClick()
            val shown = awaitMain { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
            assertEquals("{\"detail\":\"Invalid token.\"}", shown.text.toString())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressLayout).visibility)
            assertFalse(activity.isFinishing)
            assertTrue(Stand.server.verification(session.verificationId).images.isEmpty())

            activity.findViewById<View>(R.id.imageButtonCancel).performClick()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun deniedCameraAndStoragePermissionsShowTheirErrorsAndShootPassesNoPicture() {
        shadowOf(app).denyPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        camera(CameraActivity.getLauncher(app, "id", ConferenceStatus.SELFIE_1_START, "token")).use { controller ->
            val activity = controller.get()
            for ((button, error) in listOf(null to R.string.error_permission_camera, R.id.imageButtonGallery to R.string.error_permission_gallery)) {
                button?.let { activity.findViewById<View>(it).performClick() }
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(1) { PackageManager.PERMISSION_DENIED })
                shadowOf(Looper.getMainLooper()).idle()
                val shown = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                assertEquals(activity.getString(error), shown.text.toString())
            }
            // With no camera nothing is saved, so no picture is passed on.
            activity.findViewById<View>(R.id.imageButtonShoot).performClick()
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.fragment() is CameraFragment)
        }
    }
}
