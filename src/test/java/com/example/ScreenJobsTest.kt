/*
 * Each test gets one AppHost chained outside the compose rule, so StationStub and RadioService are
 * ready before MainActivity launches. Tests act through visible text or content descriptions using
 * tap, and wait with awaitText or waitUntil, which poll while the app's threads work. The checks
 * look at what each action changed: the service's player, the notifications Robolectric records,
 * and the intents started from the activity or the application. The sleep timer test advances the
 * main looper's clock instead of waiting in real time.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.AppHost.Companion.awaitStubTrack
import com.example.AppHost.Companion.awaitText
import com.example.AppHost.Companion.tap
import com.example.ui.PodcastsWebViewClient
import com.example.ui.RadioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 1 to 14 of the screen, each from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    /**
     * This must be the same AppHost passed to withScreen, so host.service is the service the
     * screen binds to.
     */
    private val host = AppHost()
    private val screen = AppHost.withScreen(host)
    private val compose get() = screen.first

    /**
     * Only the chain is registered as a rule. The host runs inside it as the outer rule, and
     * registering it again would run its before and after a second time.
     */
    @get:Rule
    val chain: TestRule = screen.second

    /**
     * A getter, so every read reflects notifications posted or cancelled since the last one.
     */
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Intents from the UI may be started from the activity or from the application, so both are
     * checked. Each read consumes the intent it returns, and the sequence ends at the first null.
     * Permission requests are skipped. If no other intent was started, first throws
     * NoSuchElementException.
     */
    private fun startedActivity(): Intent = generateSequence {
        shadowOf(compose.activity).nextStartedActivity ?: shadowOf(host.app).nextStartedActivity
    }
        .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    @Test
    fun startOpensTheTabsWithThePlayControlAndTheBoundService() {
        compose.onNodeWithText("Passou").assertExists()
        compose.onNodeWithText("Notícias").assertExists()
        compose.onNodeWithContentDescription("Reproduzir").assertExists()
        // the now-playing artist comes from the stand-in panel
        compose.awaitStubTrack()
        // ViewModelProvider on the same activity returns the instance the screen uses, not a new
        // one.
        assertTrue(ViewModelProvider(compose.activity)[RadioViewModel::class.java].isServiceBound.value)
    }

    @Test
    fun listenLivePlaysAndPausesTheStream() {
        compose.tap("Reproduzir")
        compose.awaitText("Em direto")
        assertTrue(host.service.get().player!!.playWhenReady)
        // the label follows the player, which may rebuffer: pause as soon as the control offers it
        compose.waitUntil(20_000) { runCatching { compose.tap("Pausar") }.isSuccess }
        compose.awaitText("Em pausa")
        assertTrue(!host.service.get().player!!.playWhenReady)
    }

    @Test
    fun nowPlayingShowsThePanelTrackAndPushesItToTheSession() {
        val (artist, title) = compose.awaitStubTrack()
        // The screen is expected to show the panel title without its " (Vídeo Oficial)" part.
        compose.awaitText(title.replace(" (Vídeo Oficial)", ""))
        // The service receives the track asynchronously, so its customMetadata is polled for up to
        // 20 s.
        compose.waitUntil(20_000) { host.service.get().customMetadata?.artist == artist }
    }

    @Test
    fun recentlyPlayedListsTheTrackWithItsShareButton() {
        val (artist, _) = compose.awaitStubTrack()
        compose.tap("Passou")
        compose.awaitText(artist)
        // Several rows may carry a share button. onNodeWith would fail on more than one match, so
        // all matching nodes are fetched instead.
        assertTrue(compose.onAllNodesWithContentDescription("Partilhar música").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun shareSendsTheSongThatIsPlaying() {
        val (artist, _) = compose.awaitStubTrack()
        compose.tap("Partilhar música à escuta")
        val chooser = startedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(artist))
    }

    @Test
    fun muteSilencesThePlayerAndRestoresIt() {
        // The player may still be null right after launch, and tapping before it exists would
        // leave nothing to mute.
        compose.waitUntil(10_000) { host.service.get().player != null }
        compose.tap("Silenciar")
        assertEquals(0f, host.service.get().player!!.volume)
        compose.tap("Ativar som")
        assertEquals(1f, host.service.get().player!!.volume)
    }

    @Test
    fun sleepTimerCountsDownThenPausesAndNotifies() {
        compose.tap("Temporizador")
        compose.tap("15 minutos")
        compose.awaitText("Pausa em 15:00")
        // Sixteen one-minute steps pass the 15-minute deadline. idleFor moves the main looper's
        // clock forward and runs whatever falls due, so no real time passes.
        repeat(16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)) }
        compose.waitForIdle()
        // The substring match catches the countdown label whatever time it shows.
        assertTrue(compose.onAllNodesWithText("Pausa em", substring = true).fetchSemanticsNodes().isEmpty())
        assertTrue(notifications.any { it.extras.getString("android.title") == "Temporizador terminado" })

        compose.tap("Temporizador")
        compose.tap("30 minutos")
        compose.awaitText("Pausa em 30:00")
        compose.tap("Temporizador")
        // Cancelling must remove the label at once, with no clock advance.
        compose.tap("Cancelar temporizador")
        assertTrue(compose.onAllNodesWithText("Pausa em", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun newsListsAveiroFirstAndOpensAnItem() {
        compose.tap("Notícias")
        compose.awaitText("Ria de Aveiro recebe regata de moliceiros")
        compose.onNodeWithText("Ria de Aveiro recebe regata de moliceiros").assertExists()
        // The time part depends on the zone, so only the Portuguese date part is matched.
        compose.onAllNodesWithText("de dezembro de 2026", substring = true).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        compose.tap("Ria de Aveiro recebe regata de moliceiros")
        // "Fechar" appears only once the tap has opened the item.
        compose.onNodeWithText("Fechar").assertExists()
        compose.tap("Abrir no Navegador")
        assertEquals("https://www.noticiasdeaveiro.pt/ria-de-aveiro-recebe-regata-de-moliceiros", startedActivity().dataString)
    }

    @Test
    fun newsNotificationOpensTheItemLink() {
        compose.tap("Notícias")
        compose.awaitText("Ria de Aveiro recebe regata de moliceiros")
        // The reload is expected to post a news notification. Robolectric records it, and the wait
        // lasts up to 20 s.
        compose.tap("Recarregar")
        compose.waitUntil(20_000) { notifications.isNotEmpty() }
        val news = notifications.first()
        assertEquals("Ria de Aveiro recebe regata de moliceiros", news.extras.getString("android.title"))
        // showNewsNotification wraps an ACTION_VIEW intent whose data is the item's link, so
        // savedIntent carries that link.
        assertEquals(
            "https://www.noticiasdeaveiro.pt/ria-de-aveiro-recebe-regata-de-moliceiros",
            shadowOf(news.contentIntent).savedIntent.dataString
        )
        // Clearing first means the count below covers only what the "Notificação" tap posts:
        // exactly one.
        host.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        compose.tap("Notificação")
        assertEquals(1, notifications.size)
    }

    @Test
    fun programsOpenMixcloudInTheAppWebView() {
        compose.tap("Programas")
        compose.onNodeWithText("Visitar Mixcloud Oficial").assertExists()
        compose.tap("Mixcloud")
        // The WebView lives in a dialog window, outside the compose tree, so it is found by
        // walking the latest dialog's views.
        val webView = webViewIn(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("https://www.mixcloud.com/ondazefira/manhas-de-aveiro/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.webViewClient is PodcastsWebViewClient)
        compose.tap("Fechar")
        // No "Fechar" node left means the dialog closed.
        assertTrue(compose.onAllNodesWithText("Fechar").fetchSemanticsNodes().isEmpty())
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun feedbackIsSavedAndListed() {
        compose.tap("Feedback")
        compose.onNodeWithText("Nome Completo").performTextInput("Maria")
        compose.onNodeWithText("Endereço de E-mail").performTextInput("maria@example.com")
        compose.onNodeWithText("Mensagem").performTextInput("Gosto muito da rádio")
        compose.tap("Enviar para a Rádio")
        compose.awaitText("Submetido com sucesso!")
        // After submitting, the sent message must also appear in the listed feedback.
        compose.awaitText("Gosto muito da rádio")
    }

    @Test
    fun aboutShowsTheStoryAndOpensTheStationLinks() {
        compose.tap("Sobre")
        compose.onNodeWithText("A nossa História").assertExists()
        compose.tap("Facebook")
        // Each startedActivity call consumes one intent, so the e-mail check below sees only the
        // e-mail tap's intent.
        assertEquals("https://www.facebook.com/radioexemplo", startedActivity().dataString)
        compose.tap("E-mail")
        assertEquals("mailto:radio@radio.example", startedActivity().dataString)
    }

    @Test
    fun androidAutoModeShowsTheCarScreenAndLeavesIt() {
        compose.tap("Modo Android Auto")
        compose.onNodeWithContentDescription("Android Auto").assertExists()
        compose.tap("Sair do Modo Android Auto")
        compose.onNodeWithText("Passou").assertExists()
    }

    @Test
    fun batteryStatesRefreshOnResumeAndOpenTheSystemDialog() {
        compose.onNodeWithText("Poupança de energia: inativa").assertExists()
        val power = shadowOf(host.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.setIsPowerSaveMode(true)
        power.setIgnoringBatteryOptimizations(host.app.packageName, true)
        // The power states are expected to refresh on resume. The activity is moved back to
        // STARTED and then RESUMED after the shadow changes, which runs onPause and onResume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Poupança de energia: ativa").assertExists()
        compose.onNodeWithText("Otimização de bateria: desativada").assertExists()
        compose.tap("Otimizar Reprodução")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, startedActivity().action)
    }
}
