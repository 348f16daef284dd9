/*
 * Loads the audio detail for the id that currentId holds at call time; later changes are not
 * tracked.
 */
package com.dalbenor.books

import androidx.compose.runtime.MutableState
import com.dalbenor.books.reader.AudioDetail
import com.dalbenor.books.reader.ReaderService

suspend fun loadAudioDetail(reader: ReaderService, currentId: MutableState<Int>): AudioDetail {
    return reader.loadAudio(currentId.value)
}
