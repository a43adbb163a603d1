/*
 * Draws one news item by index through NewsCard, first merging the caller's change flags into
 * dirty so unchanged calls can skip.
 */
package com.example.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.NewsItem

// Lazy list item content for the news tab: renders one NewsCard per news item
class NewsTabItemContent(
    private val items: List<Any?>,
    private val context: Context,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left scope's state unknown, the composer decides: 4 means changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index gets the same check, with 32 for changed and 16 for unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when both inputs read unchanged, bit 0x80 is set and the composer is
        // skipping; e.g. changed 0x80 becomes 0x82, then 0x92, which is 146.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Every element must be a NewsItem; null or another type makes this cast throw.
        val item = items[index] as NewsItem
        composer.startReplaceGroup(2008720109)
        sourceInformation(composer, "C*843@38632L23:RadioAppScreen.kt#naom5h")
        NewsCard(context, item, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
