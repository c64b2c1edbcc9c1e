/*
 * Shows a start button that, once both camera and microphone permissions are granted, starts a new
 * session through SessionManager and swaps the button for a progress bar. A click checks both
 * permissions first. If either is missing, both are requested together, and the answer arrives in
 * onRequestPermissionsResult, which either shows an error naming what is still denied or starts
 * the call. The views are looked up in onCreateView and kept in nullable fields, so every later
 * access uses safe calls.
 */
package com.ralvirix.android.view

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.ralvirix.android.R
import com.ralvirix.android.SessionManager
import com.ralvirix.android.utils.isGrantedCameraPerm
import com.ralvirix.android.utils.isGrantedMicroPerm
import com.ralvirix.android.utils.showError

class StartFragment : Fragment() {

    private var progress: ProgressBar? = null
    private var buttonStart: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.activity_start, container, false).also {
            progress = it.findViewById(R.id.progressBar)
            buttonStart = it.findViewById(R.id.buttonStart)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonStart?.setOnClickListener {
            checkPermissionAndStart()
        }

    }

    /**
     * Both permissions are requested together even when only one is missing, so the result handler
     * checks each one again instead of reading grantResults.
     */
    private fun checkPermissionAndStart() {
        if (
            requireContext().isGrantedCameraPerm() &&
            requireContext().isGrantedMicroPerm()
        ) {

            startCall()

        } else {

            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                ),
                REQUEST_CODE_PERMISSIONS
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {

            // The combined message appears only when both permissions are denied. With one denied,
            // the microphone is checked first, so a granted camera and a denied microphone shows
            // the microphone message.
            if (
                !requireContext().isGrantedCameraPerm() &&
                !requireContext().isGrantedMicroPerm()
            ) {
                showError(getString(R.string.error_camera_micro_permission))

            } else {

                if (!requireContext().isGrantedMicroPerm()) {
                    showError(getString(R.string.error_micro_permission))
                } else if (!requireContext().isGrantedCameraPerm()) {
                    showError(getString(R.string.error_camera_permission))
                } else {
                    startCall()
                }
            }
        }
    }


    /**
     * The button is set to GONE after the session starts, so it cannot be tapped again from this
     * view.
     */
    private fun startCall() {
        SessionManager.init().startNewSession()

        progress?.visibility = View.VISIBLE
        buttonStart?.visibility = View.GONE
    }

    companion object {
        /**
         * Compared in onRequestPermissionsResult, so results for any other request code are
         * ignored.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1214
    }

}
