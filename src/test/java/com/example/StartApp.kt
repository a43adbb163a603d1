/*
 * Starts the host, brings MainActivity up to resumed with setup(), then lets the host run for
 * start.seconds before reading the screen. The Compose root is found by a tree walk, and its
 * unmerged semantics tree gives the printed lines. Teardown runs in the reverse order of startup.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StationStub
import java.io.File

/**
 * The README's start command (mvn -Pstart test): the app started the way Android starts it, with Robolectric
 * as the host and the stand-ins of stubs/ as the outside servers. Prints what the screen shows and saves it
 * as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val host = AppHost()
        host.before()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.run(System.getProperty("start.seconds", "30").toDouble())
        val root = controller.get().window.decorView
        println("---- screen ----")
        // The !! fails the test when no view under the decor view implements ViewRootForTest.
        texts(composeRoot(root)!!.semanticsOwner.unmergedRootSemanticsNode).forEach { println(it) }
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- saved target/screen.png ----")
        controller.pause().stop().destroy()
        host.after()
        StationStub.stop()
    }

    /**
     * Depth-first: the view itself is checked first, then its children in index order, and the
     * first match wins.
     */
    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Pre-order: a node with text "Play", description "logo" and one child with text "Now" gives
     * ["Play", "[logo]", "Now"].
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            node.children.flatMap { texts(it) }
}
