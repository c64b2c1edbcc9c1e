package com.ralvirix.android.http

/**
 * POST
 * GET
 * PUT
 * DELETE
 */
internal object HttpMethod {

    /**
     * GET and DELETE send no body.
     */
    const val POST = "POST"
    const val GET = "GET"
    const val PUT = "PUT"
    const val DELETE = "DELETE"
}
