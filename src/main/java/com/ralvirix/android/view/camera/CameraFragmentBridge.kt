/*
 * Callbacks the camera and preview fragments invoke on their host.
 */
package com.ralvirix.android.view.camera

import android.net.Uri

interface CameraFragmentBridge{

    fun openPhotoList()

    fun closePhotoList()

    fun onNewPicture(uri: Uri)

    fun goBack()

    fun onComplete(uri: Uri)

}
