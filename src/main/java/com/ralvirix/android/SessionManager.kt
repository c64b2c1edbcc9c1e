/*
 * Keeps one shared verification session and its latest error as LiveData that the UI can observe.
 * startNewSession runs the verification request on the IO dispatcher and posts the result. On
 * success, it hands the session to observeSession. That method starts a StatusUpdater, which feeds
 * each new session back through updateSession. Every coroutine runs in one scope, backed by one
 * Job on the Main dispatcher. stopObserving and clear only act on an updater that an earlier call
 * has started.
 */
package com.ralvirix.android

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ralvirix.android.http.RemoteError
import com.ralvirix.android.http.isSuccess
import com.ralvirix.android.http.repository.MobIdRepository
import com.ralvirix.android.http.repository.MobIdSession
import com.ralvirix.android.model.ConferenceStatus
import com.ralvirix.android.utils.StatusUpdater

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SessionManager private constructor() {

    private val job: CompletableJob = Job()
    internal val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main)
    internal val repo: MobIdRepository by lazy { MobIdRepository.getInstance() }
    private var updater: StatusUpdater? = null
    val session = MutableLiveData<MobIdSession?>()
    val error = MutableLiveData<RemoteError?>()

    /**
     * Returns a new loading flag at once. It is posted true before the verification call and false
     * after it, so observers see the flag drop before session or error change.
     */
    fun startNewSession(): LiveData<Boolean> {
        return MutableLiveData<Boolean>().also { isLoading ->
            scope.launch(Dispatchers.IO) {
                isLoading.postValue(true)
                val res = repo.verification(ConferenceStatus.WAIT_INVITE)
                isLoading.postValue(false)
                scope.launch(Dispatchers.Main) {
                    // On success the error LiveData is still posted, so any earlier error is
                    // replaced by the result's remoteError.
                    if (res.isSuccess()) {
                        session.postValue(res.data)
                        error.postValue(res.remoteError)
                        // A successful result must carry data whose verificationId and token are
                        // non-null, or the non-null assertions here and in observeSession throw.
                        observeSession(res.data!!)
                    } else {
                        error.postValue(res.remoteError)
                    }
                }
            }
        }
    }

    fun observeSession(session: MobIdSession) {
        // Stopping the previous updater first keeps a single StatusUpdater posting into session at
        // a time.
        updater?.stop()
        updater = StatusUpdater(
                ::updateSession,
                scope,
                repo,
                session.verificationId!!,
                session.token!!
        ).begin()
    }

    private fun updateSession(newSession: MobIdSession) {
        session.postValue(newSession)
    }

    fun stopObserving() {
        updater?.stop()
    }

    fun clear() {
        // Posts null to session and stops updates, but the updater reference is kept until the
        // next observeSession replaces it.
        session.postValue(null)
        updater?.stop()
    }

    companion object {
        private var instance: SessionManager? = null

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun init(): SessionManager {
            if (instance == null) {
                instance = SessionManager()
            }

            return instance!!
        }
    }

}
