/*
 * Hosts a capture flow for one image: a camera fragment, then a preview of the taken or
 * gallery-picked picture, then an upload of the confirmed image, after which the activity finishes
 * with that image's Uri as its result. Fragments call back through CameraFragmentBridge.
 * onNewPicture replaces whatever is showing with the preview, and back navigation goes to
 * onBackPressed. The verification id, status and token arrive as intent extras set by getLauncher
 * and are read again at upload time. The upload runs on the IO dispatcher in the lifecycle scope,
 * and view changes are posted back to the main thread.
 */
package com.ralvirix.android.view.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import com.ralvirix.android.R
import com.ralvirix.android.http.isSuccess
import com.ralvirix.android.http.repository.MobIdRepository
import com.ralvirix.android.model.ConferenceStatus
import com.ralvirix.android.utils.showError
import com.ralvirix.android.utils.toRealFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CameraActivity : AppCompatActivity(),
    CameraFragmentBridge {

    private val repo by lazy { MobIdRepository.getInstance() }

    /**
     * This is resolved lazily, so its first use must come after setContentView in onCreate.
     */
    private val progressLayout by lazy { findViewById<View>(R.id.progressLayout) }

    private var currentFragment: Fragment? = null

    companion object {
        private const val REQUEST_CODE_GALLERY = 1212

        private const val EXTRA_VERIFICATION_ID = "EXTRA_VERIFICATION_ID"
        private const val EXTRA_STATUS = "EXTRA_STATUS"
        private const val EXTRA_TOKEN = "EXTRA_TOKEN"

        /**
         * A missing extra reads as an empty string, not null.
         */
        private fun provideVerificationId(activity: CameraActivity) =
            activity.intent.getStringExtra(EXTRA_VERIFICATION_ID).orEmpty()

        /**
         * The non-null cast requires EXTRA_STATUS to be present, so an intent not built by
         * getLauncher makes this throw.
         */
        private fun provideStatus(activity: CameraActivity) =
            activity.intent.getSerializableExtra(EXTRA_STATUS) as ConferenceStatus

        private fun provideToken(activity: CameraActivity) =
            activity.intent.getStringExtra(EXTRA_TOKEN).orEmpty()

        fun getLauncher(
            context: Context,
            verificationId: String,
            conferenceStatus: ConferenceStatus,
            token: String
        ) = Intent(context, CameraActivity::class.java).apply {
            putExtra(EXTRA_VERIFICATION_ID, verificationId)
            putExtra(EXTRA_STATUS, conferenceStatus)
            putExtra(EXTRA_TOKEN, token)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        currentFragment = CameraFragment.getInstance()

        // The camera fragment is the first screen and is not put on the back stack. A recreated
        // activity keeps the fragment it restored.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, currentFragment!!)
            .commit()
    }

    override fun onNewPicture(uri: Uri) {
        // The replace adds no back stack entry, so the preview takes the camera fragment's place,
        // and a second picture replaces the first preview.
        currentFragment = PhotoPreviewFragment.getInstance(uri)

        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                currentFragment!!,
                ""
            )
            .commit()
    }

    override fun openPhotoList() {
        val pickPhoto = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(pickPhoto, REQUEST_CODE_GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick, or a result without data or without a Uri, leaves the current screen
        // unchanged.
        if (requestCode == REQUEST_CODE_GALLERY
            && resultCode == RESULT_OK
            && data != null
        ) {
            data.data?.let {
                onNewPicture(it)
            }
        }
    }

    override fun closePhotoList() {
        onBackPressed()
    }

    override fun goBack() {
        onBackPressed()
    }

    override fun onComplete(uri: Uri) {
        lifecycle.coroutineScope.launch(Dispatchers.IO) {
            progressLayout.post { progressLayout.visibility = View.VISIBLE }

            // The image is copied into the cache under a name from status id and verification id,
            // e.g. "SELFIE_1_START_v1.jpeg". A later upload for the same pair reuses that name.
            val path = uri
                .toRealFile(this@CameraActivity, File(cacheDir, provideFileName()))
            val fileRequestBody = path.toFile()

            val result = repo.uploadFile(
                provideVerificationId(this@CameraActivity),
                fileRequestBody,
                provideStatus(this@CameraActivity),
                provideToken(this@CameraActivity)
            )

            if (result.isSuccess()) {
                // The cached copy is deleted only after a successful upload.
                fileRequestBody.delete()
                progressLayout.post { progressLayout.visibility = View.GONE }

                // The result carries the Uri the picture came from, not the path of the cached
                // copy.
                setResult(
                    RESULT_OK,
                    Intent().setData(uri)
                )
                finish()

            } else {
                // The failure message uses the server's error text when there is one and otherwise
                // falls back to the generic upload error string.
                lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    progressLayout.visibility = View.GONE
                    this@CameraActivity.showError(
                        result.remoteError?.message ?: getString(R.string.error_upload_image),
                        "Error with multipart"
                    )
                }
            }
        }
    }

    /**
     * For a status id "A" and verification id "v", this returns "A_v.jpeg".
     */
    private fun provideFileName(): String {
        return provideStatus(this).id + "_" + provideVerificationId(this) + ".jpeg"
    }
}
