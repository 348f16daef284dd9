/*
 * Loads the chapter detail for the id that currentId holds at call time; later changes are not
 * tracked.
 */
package com.dalbenor.books

import androidx.compose.runtime.MutableState
import com.dalbenor.books.reader.ChapterDetail
import com.dalbenor.books.reader.ReaderService

suspend fun loadChapterDetail(reader: ReaderService, currentId: MutableState<Int>): ChapterDetail {
    return reader.loadChapter(currentId.value)
}
