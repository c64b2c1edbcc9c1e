package com.ralvirix.android.model

import com.ralvirix.android.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ConferenceStatusTest {

    @Test
    fun unknownNamesParseAsUnknown() {
        assertEquals(ConferenceStatus.SELFIE_1_START, ConferenceStatus.parse("SELFIE_1_START"))
        assertEquals(ConferenceStatus.UNKNOWN, ConferenceStatus.parse("selfie_1_start"))
        assertEquals(ConferenceStatus.UNKNOWN, ConferenceStatus.parse(""))
    }

    @Test
    fun onlyBothStopsAreCompleteAndShowComplete() {
        val complete = ConferenceStatus.values().filter { it.isComplete() }
        assertEquals(listOf(ConferenceStatus.CONFERENCE_STOPPED, ConferenceStatus.CONFERENCE_STOP), complete)
        complete.forEach { assertEquals(R.string.complete, it.provideButtonText()) }
    }

    @Test
    fun eachStageHasItsButtonText() {
        assertEquals(R.string.take_selfie, ConferenceStatus.CONFERENCE_START.provideButtonText())
        assertEquals(R.string.take_selfie_again, ConferenceStatus.SELFIE_2_START.provideButtonText())
        assertEquals(R.string.take_document_photo, ConferenceStatus.DOCUMENTS_START.provideButtonText())
        assertEquals(R.string.take_selfie_with_document, ConferenceStatus.SELFIE_WITH_DOCUMENTS_START.provideButtonText())
    }
}
