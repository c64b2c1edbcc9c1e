package com.ralvirix.android.http.repository

import com.ralvirix.android.Stand
import com.ralvirix.android.http.RemoteError
import com.ralvirix.android.model.ConferenceStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobIdRepositoryTest {

    private val repo = MobIdRepository.getInstance()

    @Test
    fun errorKindsFollowTheServersAnswer() = runBlocking {
        Stand.server
        val session = repo.verification(ConferenceStatus.WAIT_INVITE).data!!
        val id = session.verificationId!!
        assertEquals(ConferenceStatus.WAIT_INVITE, session.status)
        assertTrue(repo.checkStatus("unknown", session.token!!).remoteError is RemoteError.HttpNotFound)
        assertTrue(repo.checkStatus(id, "wrong").remoteError is RemoteError.HttpUnauthorized)
        val offline = Stand.withServerStopped { runBlocking { repo.checkStatus(id, session.token!!) } }
        assertTrue(offline.remoteError is RemoteError.NoInternetException)
    }

    @Test
    fun uploadFileGivesTheNewImagesId() = runBlocking {
        Stand.server
        val session = repo.verification(ConferenceStatus.WAIT_INVITE).data!!
        val file = File.createTempFile("photo", ".jpeg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        val uploaded = repo.uploadFile(session.verificationId!!, file, ConferenceStatus.DOCUMENTS_START, session.token!!)
        val image = Stand.server.verification(session.verificationId).images.single()
        assertEquals(image.id, uploaded.data!!.id)
    }
}
