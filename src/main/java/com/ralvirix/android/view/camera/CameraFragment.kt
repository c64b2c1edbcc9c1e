/*
 * Shows a live camera preview through Fotoapparat and sends the results to the hosting activity
 * through CameraFragmentBridge. onViewCreated checks the camera permission. If it is already
 * granted, the camera is built at once and started by onStart. Otherwise it is built and started
 * from the permission callback. The shutter saves a JPEG to the cache directory on an IO thread
 * and passes its URI back on the main thread. The gallery button asks for the photo list only once
 * storage permission is granted. Camera failures appear as a Snackbar over the preview.
 */
package com.ralvirix.android.view.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import com.google.android.material.snackbar.Snackbar
import com.ralvirix.android.R
import com.ralvirix.android.utils.isGrantedCameraPerm
import com.ralvirix.android.utils.isGrantedStoragePerm
import com.ralvirix.android.utils.showError
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.view.CameraView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class CameraFragment : Fragment() {

    private var fragmentBridge: CameraFragmentBridge? = null
    private var isFront: Boolean = true
    /**
     * Stays null until the camera permission is granted and initFotoapparat finds a view, so every
     * use is null-safe and start, stop and switch do nothing before then.
     */
    private var fotoapparat: Fotoapparat? = null

    /**
     * It is first read in initFotoapparat or onCameraError, both after onViewCreated, so the
     * lookup finds the inflated view; the result is then cached by lazy.
     */
    private val cameraView: CameraView? by lazy { view?.findViewById<CameraView>(R.id.cameraView) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CameraFragmentBridge, or this cast throws
        // ClassCastException.
        fragmentBridge = context as CameraFragmentBridge
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreate because initFotoapparat needs the inflated cameraView.
        checkPermission()
        view.findViewById<View>(R.id.imageButtonCancel).setOnClickListener { fragmentBridge?.goBack() }
        view.findViewById<View>(R.id.imageButtonGallery).setOnClickListener { checkStoragePermission() }
        view.findViewById<View>(R.id.imageButtonShoot).setOnClickListener { takePhoto() }
        view.findViewById<View>(R.id.imageButtonChangeCamera).setOnClickListener {
            // Before the camera exists only the flag flips; initFotoapparat reads it to pick the
            // starting lens.
            isFront = !isFront
            fotoapparat?.switchTo(if(isFront) front() else back(), CameraConfiguration.standard())
        }
    }

    private fun checkStoragePermission() {
        // When permission is missing, the answer comes back through onRequestPermissionsResult
        // under REQUEST_CODE_STORAGE_PERMISSION.
        if (requireContext().isGrantedStoragePerm()) fragmentBridge?.openPhotoList()
        else requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_CODE_STORAGE_PERMISSION)
    }

    private fun checkPermission() {
        if (requireContext().isGrantedCameraPerm())
            initFotoapparat()
        else
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This when has no else branch, so any other request code is ignored.
        when (requestCode) {
            // Re-reads the actual permission state rather than grantResults, which can be empty if
            // the request was interrupted.
            // onStart has already run, so the camera created here is started here.
            REQUEST_CODE_CAMERA_PERMISSION ->  if (requireContext().isGrantedCameraPerm()) {
                    initFotoapparat()
                    fotoapparat?.start()
                } else
                    showError(getString(R.string.error_permission_camera), "Manifest.permission.CAMERA not granted")

            REQUEST_CODE_STORAGE_PERMISSION ->  if (requireContext().isGrantedStoragePerm())
                fragmentBridge?.openPhotoList()
            else
                showError(
                    getString(R.string.error_permission_gallery),
                    "Manifest.permission.READ_EXTERNAL_STORAGE not granted"
                )
        }
    }

    private fun initFotoapparat() {
        cameraView?.let {
            // The starting lens is fixed here from isFront; later changes go through switchTo.
            // Camera errors are routed to onCameraError.
            fotoapparat = Fotoapparat(
                requireContext(),
                it,
                lensPosition = if(isFront) front() else back(),
                scaleType = ScaleType.CenterCrop,
                cameraErrorCallback = { e -> onCameraError(e) })
        }
    }

    override fun onStart() {
        super.onStart()
        // This pairs with stop in onStop, so the camera runs only while the fragment is started.
        fotoapparat?.start()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful gallery result is handled; a cancelled result or another code does
        // nothing. An OK result without a URI is reported as an error.
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK)
            if (data?.data != null)
                fragmentBridge?.onNewPicture(data.data!!)
            else onCameraError(Throwable(getString(R.string.error_from_gallery)))
    }

    // Saves the shot to the cache dir off the main thread, then hands it to the bridge on the main thread.
    private fun takePhoto() {
        lifecycle.coroutineScope.launch(Dispatchers.IO) {
            // The file name is fixed, so each shot overwrites the previous one in the cache.
            val image = File(requireContext().cacheDir, "photo1.jpeg")
            // Blocks this IO thread until the file is written, so the URI below points to a
            // finished file. Without a camera nothing is saved and nothing is passed on.
            fotoapparat?.takePicture()?.saveToFile(image)?.await() ?: return@launch

            val uri = Uri.fromFile(image)
            // Bridge callbacks can change the UI, so they are posted back to the main thread.
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                fragmentBridge?.onNewPicture(uri)
            }
        }
    }

    /**
     * The stack trace is always printed. The message falls back to error_camera when the throwable
     * has none. Without a preview view, nothing is shown.
     */
    internal fun onCameraError(error: Throwable) {
        error.printStackTrace()
        cameraView?.let {
            val errorMessage = error.localizedMessage ?: getString(R.string.error_camera)
            Snackbar.make(it, errorMessage, Snackbar.LENGTH_LONG).show()
        }
    }

    companion object{

        /**
         * These request codes only need to differ from one another so the permission callback can
         * tell the requests apart.
         */
        private const val REQUEST_CODE_CAMERA_PERMISSION = 1210
        private const val REQUEST_CODE_STORAGE_PERMISSION = 1211
        private const val REQUEST_CODE_GALLERY = 1212

        private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
        private const val GALLERY_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE

        /**
         * The fragment reads no arguments, so it gets an empty bundle.
         */
        fun getInstance() = CameraFragment().apply { arguments = Bundle() }
    }

}
