/*
 * Builds the relative endpoint paths for creating a verification, reading one by id, and uploading
 * its images.
 */
package com.ralvirix.android.http.repository

internal object API {

    fun provideVerificationPOST() =
        "/api/v1.1/verifications/"

    fun provideVerificationGET(id: String) =
        "/api/v1.1/verifications/$id/"

    fun provideImagePOST(id: String) =
        "/api/v1.1/verifications/$id/images/"
}
