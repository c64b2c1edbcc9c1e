/*
 * Lists the conference stages and parses stage names from replies into them. It then maps each
 * stage to whether identification is over and to the button caption shown for it. Each stage's id
 * equals its enum name, so parsing by constant name also matches the id.
 */
package com.ralvirix.android.model

import androidx.annotation.StringRes
import com.ralvirix.android.R
import com.ralvirix.android.model.ConferenceStatus.*

/**
 * Этап конференции: [id] — имя статуса, [outputId] — тип снимка для этого этапа.
 */
enum class ConferenceStatus(val id: String, val outputId: String) {

    // Several stages share an outputId: both selfie stages give SELFIE, so outputId alone cannot
    // tell them apart.
    UNKNOWN(id = "UNKNOWN", outputId = "UNKNOWN"),
    WAIT_INVITE(id = "WAIT_INVITE", outputId = "WAIT_INVITE"),
    CONFERENCE_START(id = "CONFERENCE_START", outputId = "CONFERENCE_START"),
    SELFIE_1_START(id = "SELFIE_1_START", outputId = "SELFIE"),
    SELFIE_2_START(id = "SELFIE_2_START", outputId = "SELFIE"),
    DOCUMENTS_START(id = "DOCUMENTS_START", outputId = "PASSPORT"),
    SELFIE_WITH_DOCUMENTS_START(
        id = "SELFIE_WITH_DOCUMENTS_START",
        outputId = "SELFIE_WITH_PASSPORT"
    ),
    CONFERENCE_STOPPED(id = "CONFERENCE_STOPPED", outputId = "CONFERENCE_STOPPED"),
    CONFERENCE_STOP(id = "CONFERENCE_STOP", outputId = "CONFERENCE_STOP");

    companion object {
        fun parse(name: String): ConferenceStatus {
            return try {
                // valueOf is exact and case-sensitive, so "selfie_1_start" or an empty string
                // throws and yields UNKNOWN.
                ConferenceStatus.valueOf(name)
            } catch (ex: Throwable) {
                ConferenceStatus.UNKNOWN
            }
        }
    }

}

/**
 * Завершена ли идентификация.
 */
fun ConferenceStatus.isComplete(): Boolean {
    // Only the two stop stages count as complete; every other stage, UNKNOWN included, does not.
    return this == ConferenceStatus.CONFERENCE_STOP ||
            this == ConferenceStatus.CONFERENCE_STOPPED
}

/**
 * @return текст который соотвествует текущему этапу на кнопке.
 * */
@StringRes
fun ConferenceStatus.provideButtonText(): Int {
    // Stages without a capture step, such as UNKNOWN, WAIT_INVITE and CONFERENCE_START, fall back
    // to the first selfie caption.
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
