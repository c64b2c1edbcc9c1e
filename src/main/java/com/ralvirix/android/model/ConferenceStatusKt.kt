@file:JvmName("ConferenceStatusKt")

package com.ralvirix.android.model

import androidx.annotation.StringRes
import com.ralvirix.android.R
import com.ralvirix.android.model.ConferenceStatus.*

/**
 * Завершена ли идентификация.
 */
fun ConferenceStatus.isComplete(): Boolean {
    // Both stop variants count as complete, and both show the same button text.
    return this == ConferenceStatus.CONFERENCE_STOP ||
            this == ConferenceStatus.CONFERENCE_STOPPED
}

/**
 * @return текст который соотвествует текущему этапу на кнопке.
 * */
@StringRes
fun ConferenceStatus.provideButtonText(): Int {
    // UNKNOWN, WAIT_INVITE and CONFERENCE_START fall through to the first-selfie text.
    return when (this) {
        SELFIE_1_START -> R.string.take_selfie
        SELFIE_2_START -> R.string.take_selfie_again
        DOCUMENTS_START -> R.string.take_document_photo
        SELFIE_WITH_DOCUMENTS_START -> R.string.take_selfie_with_document
        CONFERENCE_STOPPED -> R.string.complete
        CONFERENCE_STOP -> R.string.complete
        else -> R.string.take_selfie
    }
}
