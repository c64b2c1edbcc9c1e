/*
 * Polls a verification session's status about every three seconds by using the timer as a one-shot
 * delay whose onFinish sends the request and then starts the timer again. begin starts the first
 * round. Each successful response that carries data goes to the callback. stop sets a flag so the
 * loop is not restarted and clears the callback.
 */
package com.ralvirix.android.utils

import android.os.CountDownTimer
import com.ralvirix.android.http.isSuccess
import com.ralvirix.android.http.repository.MobIdRepository
import com.ralvirix.android.http.repository.MobIdSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StatusUpdater(
    private var sessionCallBack: ((MobIdSession) -> Unit)?,
    private val scope: CoroutineScope,
    private val repo: MobIdRepository,
    private val verificationId: String,
    private val token: String
) : CountDownTimer(INTERVAL, INTERVAL) {

    private var stopUpdate: Boolean = false

    override fun onTick(millisUntilFinished: Long) {
    }

    // Polls the session status, then restarts the timer on the main thread unless stopped.
    override fun onFinish() {
        scope.launch(Dispatchers.IO) {
            repo.checkStatus(verificationId, token).also {
                if (it.isSuccess()) {
                    it.data?.run { sessionCallBack?.invoke(this) }
                }
            }
            if (stopUpdate) return@launch
            scope.launch(Dispatchers.Main) {
                start()
            }
        }
    }

    companion object {
        /**
         * Used as both the total time and the tick interval, so onTick has nothing to do and
         * onFinish fires once per 3000 ms round.
         */
        private const val INTERVAL = 3000L
    }

    fun begin(): StatusUpdater {
        start()
        stopUpdate = false
        return this
    }

    fun stop() {
        stopUpdate = true
        sessionCallBack = null
    }
}
