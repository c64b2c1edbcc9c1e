/*
 * Shows one image, given as a URI in the fragment arguments. The user can discard it with goBack
 * or confirm it with onComplete, and both choices go to the host through CameraFragmentBridge.
 */
package com.ralvirix.android.view.camera

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.ralvirix.android.R

class PhotoPreviewFragment : Fragment() {

    private var fragmentBridge: CameraFragmentBridge? = null
    /**
     * This parses the string that getInstance stored. It is first read in onViewCreated, after the
     * arguments are set.
     */
    private val uri by lazy { Uri.parse(arguments?.getString(EXTRA_IMAGE)) }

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
    ) = inflater.inflate(R.layout.fragment_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.imageView).setImageURI(uri)
        view.findViewById<View>(R.id.imageButtonCancel).setOnClickListener { fragmentBridge?.goBack() }
        view.findViewById<View>(R.id.imageButtonSave).setOnClickListener { fragmentBridge?.onComplete(uri) }
    }

    companion object{

        private const val EXTRA_IMAGE = "extra_image"

        /**
         * The URI is stored as its string form under EXTRA_IMAGE, and uri parses it back.
         */
        fun getInstance(uri: Uri) = PhotoPreviewFragment().apply {
            arguments = Bundle().also {
                it.putString(EXTRA_IMAGE, uri.toString())
            }
        }
    }

}
