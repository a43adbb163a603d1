/*
 * Drives the RadioService that AppHost created in three ways: start commands, direct calls, and a
 * MediaBrowser connected by session token. AppHost's bind mapping is what lets the browser reach
 * the service's binder. Session futures and controller callbacks complete on the main looper,
 * which Robolectric runs only when idled, so every wait goes through host.run.
 */
package com.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.PowerManager
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.example.service.RadioService
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Jobs 15 to 18: RadioService as Android creates it, for the ViewModel and for media controllers. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    @get:Rule
    val host = AppHost()
    private val service get() = host.service.get()

    /**
     * Completion is posted to the main looper, so the looper runs until the future is done or 15 s
     * pass. get() then returns the value or throws the failure.
     */
    private fun <T> ListenableFuture<T>.await(): T {
        host.run(15.0) { isDone }
        return get()
    }

    private fun browser(): MediaBrowser =
        MediaBrowser.Builder(host.app, SessionToken(host.app, ComponentName(host.app, RadioService::class.java))).buildAsync().await()

    /**
     * Reads the service's private wakeLock field by reflection, so renaming that field breaks
     * these tests.
     */
    private fun wakeLockHeld() =
        (RadioService::class.java.getDeclaredField("wakeLock").apply { isAccessible = true }.get(service) as PowerManager.WakeLock).isHeld

    /**
     * Passes the intent to onStartCommand with flags 0 and start id 1.
     */
    private fun start(action: String) = host.service.withIntent(Intent(action)).startCommand(0, 1)

    @Test
    fun browsingGivesTheRootItsFoldersAndTheirItems() {
        val browser = browser()
        assertEquals("root", browser.getLibraryRoot(null).await().value!!.mediaId)
        val children = browser.getChildren("root", 0, 50, null).await().value!!
        // The root has exactly three children with live_stream first. Only the two folders' titles
        // are checked.
        assertEquals(listOf("live_stream", "links_folder", "news_folder"), children.map { it.mediaId })
        assertEquals(listOf("Ligações e Redes", "Notícias de Aveiro"), children.drop(1).map { it.mediaMetadata.title.toString() })
        assertEquals(4, browser.getChildren("links_folder", 0, 50, null).await().value!!.size)
        assertEquals(2, browser.getChildren("news_folder", 0, 50, null).await().value!!.size)
        assertTrue(browser.getItem("live_stream").await().value!!.mediaMetadata.isPlayable!!)
        assertFalse(browser.getItem("link_website").await().value!!.mediaMetadata.isPlayable!!)
    }

    @Test
    fun startCommandsAndAControllersPlayDriveThePlayer() {
        // Start commands act at once: each is asserted right after it, with no waiting.
        start(RadioService.ACTION_PLAY)
        assertTrue(service.player!!.playWhenReady)
        start(RadioService.ACTION_PAUSE)
        assertFalse(service.player!!.playWhenReady)

        val browser = browser()
        browser.play()
        // A controller's play reaches the service asynchronously, so it is polled for up to 10 s.
        host.run(10.0) { service.player!!.playWhenReady }
        assertTrue(service.player!!.playWhenReady)
        // The session's activity is expected to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(browser.sessionActivity).savedIntent.component!!.className)

        start(RadioService.ACTION_STOP)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theServicePollsThePanelAndTellsControllers() {
        val browser = browser()
        // Waits until the browser's artist matches a panel track. Only then can the artwork check
        // rely on that track's metadata having arrived.
        AppHost.stubTrack { it == browser.mediaMetadata.artist?.toString() }
        assertNotNull(browser.mediaMetadata.artworkData)

        // station names are cleaned off, "Artist - Title" split and "(Vídeo Oficial)" dropped
        service.updateMetadata("Rádio Exemplo", "GNR - Dunas (Vídeo Oficial) - Rádio Exemplo Em Direto")
        // Worked example: " - Rádio Exemplo Em Direto" and "(Vídeo Oficial)" are removed, and the
        // rest splits into "GNR" and "Dunas".
        host.run(15.0) { browser.mediaMetadata.artist?.toString() == "GNR" }
        assertEquals("Dunas", browser.mediaMetadata.title.toString())
    }

    @Test
    fun recoveryRetriesWhilePlaybackIsWantedAndLocksFollowIt() {
        val player = service.player!!
        service.reconnectStream("test")
        assertTrue(wakeLockHeld())

        // the stream drops: retried after 6 s
        player.stop()
        // Still idle at 3 s but not at 7 s, which places the retry between them, consistent with 6
        // s.
        host.run(3.0)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        host.run(4.0)
        assertTrue(player.playbackState != Player.STATE_IDLE)

        // a network that comes back reconnects within 1.5 s
        player.stop()
        val connectivity = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onAvailable on every registered network callback, as a returning network would.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        host.run(2.5)
        assertTrue(player.playbackState != Player.STATE_IDLE)

        // paused: no retry, locks released
        player.pause()
        player.stop()
        host.run(7.0)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertFalse(wakeLockHeld())

        player.play()
        assertTrue(wakeLockHeld())
        // Removing the task is expected to release the player and stop the service. The wake lock
        // is released only by destroy.
        service.onTaskRemoved(null)
        assertNull(service.player)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // AppHost.after destroys the service again inside runCatching, so a failure from that
        // second destroy does not fail the test.
        host.service.destroy()
        assertFalse(wakeLockHeld())
    }
}
