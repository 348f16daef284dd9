/*
 * Shows one chapter as text (ReaderScreen) or plays its audio (ListenScreen), with both screens
 * stepping through the chapter list LibraryScreen supplies. Each keeps the current chapter id in a
 * MutableState that it also passes to loadChapterDetail or loadAudioDetail. Changing that value
 * restarts the screen's LaunchedEffect, which cancels the old load and starts the next.
 * ReaderScreen records "read" progress once a chapter loads. ListenScreen drives one MediaPlayer
 * and posts "listen" positions when playback starts, stops or completes. When a chapter has no
 * audio URL, ListenScreen also fetches the chapter detail to get its subscription link.
 */
package com.dalbenor.books

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dalbenor.books.books.BookItem
import com.dalbenor.books.reader.AudioDetail
import com.dalbenor.books.reader.ChapterDetail
import com.dalbenor.books.reader.ChapterListItem
import com.dalbenor.books.reader.ReaderService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows one chapter of [request]'s book; Previous and Next move through [chapters] by index. */
@Composable
internal fun ReaderScreen(
    request: ReaderRequest,
    chapters: List<ChapterListItem>,
    readerService: ReaderService,
    onOpenUrl: (String) -> Unit,
    onListen: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Reset whenever a new ReaderRequest arrives, because remember is keyed on the request. The
    // MutableState itself is handed to loadChapterDetail.
    val currentId = remember(request) { mutableStateOf(request.chapterId) }
    // Position in chapters kept beside the id, so Previous and Next need no search. The request
    // supplies both, and they are assumed to agree.
    var index by remember(request) { mutableStateOf(request.chapterIndex) }
    var chapter by remember { mutableStateOf<ChapterDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the id, so every chapter change cancels the previous load before this one starts.
    LaunchedEffect(currentId.value) {
        chapter = null
        error = null
        try {
            val detail = withContext(Dispatchers.IO) { loadChapterDetail(readerService, currentId) }
            chapter = detail
            // Progress is saved only after the detail has loaded, with position 0 and "read". It
            // uses the loaded detail's id.
            withContext(Dispatchers.IO) { readerService.saveProgress(request.book.bookId, detail.id, 0, "read") }
        } catch (e: CancellationException) {
            // A restarted load: the new one reports its own result.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Could not load chapter."
        }
    }
    // Setting the id is what triggers the reload. The buttons enable only indices inside the list:
    // Previous is off at 0 and Next is off at lastIndex. That keeps chapters[i] in bounds.
    val goTo: (Int) -> Unit = { i ->
        index = i
        currentId.value = chapters[i].id
    }
    BackScreen(
        ComposableSingletons.readerTitle,
        ComposableSingletons.readerBackArrow,
        onBack
    ) {
        error?.let { ErrorText(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { goTo(index - 1) },
                enabled = index > 0,
                content = ComposableSingletons.readerPreviousText
            )
            // getOrNull also covers an index of -1 or an empty list. ListenScreen's Read can pass
            // -1 from indexOfFirst, and then this button is simply not shown.
            if (chapters.getOrNull(index)?.hasAudio == true) {
                OutlinedButton(
                    onClick = { onListen(currentId.value) },
                    content = ComposableSingletons.readerListenText
                )
            }
            // With an empty list, lastIndex is -1, so Next stays disabled.
            OutlinedButton(
                onClick = { goTo(index + 1) },
                enabled = index < chapters.lastIndex,
                content = ComposableSingletons.readerNextText
            )
        }
        val shown = chapter
        if (shown == null) {
            if (error == null) CircularProgressIndicator()
        } else {
            Text(shown.title, style = MaterialTheme.typography.h5)
            // A readable chapter shows its full content. Otherwise only the teaser shows, with a
            // link to subscribe.
            if (shown.readable) {
                Text(shown.content)
            } else {
                Text(shown.teaser)
                Button(
                    onClick = { onOpenUrl(shown.subscriptionUrl) },
                    content = ComposableSingletons.readerSubscriptionText
                )
            }
        }
    }
}

/** Plays the audio of one chapter of [book]; Previous and Next move among its chapters with audio. */
@Composable
internal fun ListenScreen(
    book: BookItem,
    chapterId: Int,
    chapters: List<ChapterListItem>,
    readerService: ReaderService,
    onOpenUrl: (String) -> Unit,
    onRead: (ReaderRequest) -> Unit,
    onReadNow: () -> Unit,
    onBack: () -> Unit
) {
    // Used to post progress on IO without blocking the player callbacks that call postPosition.
    val scope = rememberCoroutineScope()
    // Resets to the given chapter whenever the book or starting chapter changes. Previous and Next
    // then change only this value.
    val currentId = remember(book, chapterId) { mutableStateOf(chapterId) }
    var audio by remember { mutableStateOf<AudioDetail?>(null) }
    // Set only when the audio detail has no URL. It provides the subscription link for the locked
    // chapter.
    var locked by remember { mutableStateOf<ChapterDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null from the moment play creates a player until stop or an error. Its presence swaps
    // Play for Stop, even while still preparing.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    // currentPosition is in milliseconds and is cut to whole seconds, so 95_400 ms posts 95. The
    // save runs on IO and is not awaited.
    val postPosition: (MediaPlayer, Int) -> Unit = { mediaPlayer, id ->
        val seconds = mediaPlayer.currentPosition / 1000
        scope.launch(Dispatchers.IO) { readerService.saveProgress(book.bookId, id, seconds, "listen") }
    }
    // Reads the position before release, since a released MediaPlayer cannot report one. It then
    // clears player so Play shows again.
    val stop: () -> Unit = {
        player?.let {
            postPosition(it, currentId.value)
            it.release()
        }
        player = null
    }
    // The id is captured when play starts, so the prepared callback posts against the chapter the
    // player was started for. That holds even if currentId has moved on by then.
    val play: (String) -> Unit = { url ->
        val id = currentId.value
        try {
            player = MediaPlayer().apply {
                setDataSource(url)
                // Playback starts only once preparation finishes. The position posted right after
                // start records the chapter as being listened to.
                setOnPreparedListener {
                    it.start()
                    postPosition(it, id)
                }
                // At the end of the track, stop posts the final position and frees the player.
                setOnCompletionListener { stop() }
                // Returns at once; preparing continues in the background and the player is stored
                // before it is ready.
                prepareAsync()
            }
        } catch (e: Exception) {
            // If creating or configuring the player throws, the assignment to player never
            // happens, so Play stays available next to the message.
            error = e.message ?: "Could not play this chapter."
        }
    }
    // Frees any remaining player when the screen leaves composition. No position is posted on this
    // path.
    DisposableEffect(Unit) { onDispose { player?.release() } }
    // Each chapter change stops the previous chapter's playback first, posting its position under
    // the old id. Clearing the state then shows the spinner.
    LaunchedEffect(currentId.value) {
        stop()
        audio = null
        locked = null
        error = null
        try {
            val detail = withContext(Dispatchers.IO) { loadAudioDetail(readerService, currentId) }
            // A blank audio URL marks the chapter as locked. Its chapter detail is fetched before
            // audio is set, so the subscription button has its link as soon as it appears.
            if (detail.audioUrl.isBlank()) {
                locked = withContext(Dispatchers.IO) { loadChapterDetail(readerService, currentId) }
            }
            audio = detail
        } catch (e: CancellationException) {
            // A restarted load: the new one reports its own result.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Could not load audio."
        }
    }
    // position is -1 when the current chapter has no audio or is not in the list. Then Previous
    // (position > 0) and Next (position >= 0) are both disabled.
    val withAudio = chapters.filter { it.hasAudio }
    val position = withAudio.indexOfFirst { it.id == currentId.value }
    BackScreen(
        ComposableSingletons.listenTitle,
        ComposableSingletons.listenBackArrow,
        onBack
    ) {
        error?.let { ErrorText(it) }
        Text(book.title, style = MaterialTheme.typography.subtitle1)
        // The title comes from the full chapter list. It is empty when the id is not in it.
        Text(chapters.firstOrNull { it.id == currentId.value }?.title.orEmpty(), style = MaterialTheme.typography.h5)
        val current = audio
        when {
            current == null -> if (error == null) CircularProgressIndicator()
            // With a playable URL, the button depends only on whether a player exists: Play when
            // none, Stop while preparing or playing.
            current.audioUrl.isNotBlank() -> if (player == null) {
                Button(
                    onClick = { play(current.audioUrl) },
                    content = ComposableSingletons.listenPlayText
                )
            } else {
                Button(onClick = stop) { Text("■ Stop") }
            }
            else -> Button(
                onClick = { onOpenUrl(locked?.subscriptionUrl.orEmpty()) },
                content = ComposableSingletons.listenSubscriptionText
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With three audio chapters at position 1, Previous goes to withAudio[0] and Next to
            // withAudio[2]. At position 2, Next is disabled.
            OutlinedButton(
                onClick = { currentId.value = withAudio[position - 1].id },
                enabled = position > 0,
                content = ComposableSingletons.listenPreviousText
            )
            // Opens the reader on the same chapter through LibraryScreen, which shows the reader
            // above this screen. The index is -1 if the id is not in chapters.
            OutlinedButton(
                onClick = {
                    onRead(ReaderRequest(book, currentId.value, chapters.indexOfFirst { it.id == currentId.value }))
                },
                content = ComposableSingletons.listenReadText
            )
            OutlinedButton(
                onClick = { currentId.value = withAudio[position + 1].id },
                enabled = position >= 0 && position < withAudio.lastIndex,
                content = ComposableSingletons.listenNextText
            )
        }
        // Hands back to LibraryScreen's read for this book, which clears the error and launches
        // openBook.
        OutlinedButton(onClick = onReadNow, content = ComposableSingletons.listenReadNowText)
    }
}
