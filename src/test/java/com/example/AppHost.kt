package com.example

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.service.RadioService
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import stubs.StationStub
import java.nio.file.Paths

/**
 * Does the host's part, as Android does it: the stand-in servers of stubs/ answer, RadioService is created
 * and its binder handed to whoever binds it (the ViewModel's plain intent, a controller's session intent).
 */
class AppHost : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var service: ServiceController<RadioService>

    public override fun before() {
        // A process holds one application: forget the one an earlier test's ViewModel factory kept.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        StationStub.ensureStarted()
        service = Robolectric.buildService(RadioService::class.java).create()
        val component = ComponentName(app, RadioService::class.java)
        for (action in listOf(null, "androidx.media3.session.MediaSessionService", "androidx.media3.session.MediaLibraryService")) {
            val intent = Intent(action).setComponent(component)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
        }
    }

    public override fun after() {
        runCatching { service.destroy() }
    }

    /** Lets the main looper and its clock run for [seconds], while the real background threads work. */
    fun run(seconds: Double, until: () -> Boolean = { false }) {
        val steps = (seconds * 10).toInt()
        for (i in 0 until steps) {
            if (until()) return
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * The stand-in panel's track as (artist, title), found among its current and previous ones (the clock
         * may have moved on since the app asked) by [shown].
         */
        fun stubTrack(seconds: Int = 20, shown: (String) -> Boolean): Pair<String, String> {
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                val tracks = StationStub.nowAndBefore(Paths.get("stubs")).take(2).map { it.split(" - ", limit = 2).let { (a, t) -> a to t } }
                tracks.firstOrNull { shown(it.first) }?.let { return it }
                if (System.currentTimeMillis() > end) throw AssertionError("none of $tracks shown")
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        fun ComposeTestRule.awaitStubTrack() = stubTrack { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

        /** Clicks the node that shows [text] (or is described by it), wherever it is scrolled to. */
        fun ComposeTestRule.tap(text: String) {
            val byText = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            (if (byText) onAllNodesWithText(text) else onAllNodesWithContentDescription(text)).onFirst()
                .performSemanticsAction(SemanticsActions.OnClick)
            waitForIdle()
        }

        /** Waits, letting the app's threads work, until a node shows (or is described by) one of [text]. */
        fun ComposeTestRule.awaitText(vararg text: String, seconds: Long = 20) =
            waitUntil(seconds * 1000) {
                text.any { (onAllNodesWithText(it).fetchSemanticsNodes() + onAllNodesWithContentDescription(it).fetchSemanticsNodes()).isNotEmpty() }
            }

        /** MainActivity started the way the launcher starts it, after the host is ready. */
        fun withScreen(host: AppHost = AppHost()) = createAndroidComposeRule<MainActivity>().let { it to RuleChain.outerRule(host).around(it) }
    }
}
