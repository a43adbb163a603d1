/*
 * Builds the app's top-level screen: a tab row whose selected index comes from the view model and
 * picks one tab body. When the view model reports car mode, only AndroidAutoScreen is shown. A
 * lifecycle observer re-reads battery-saver state on each resume. News cards are built here too:
 * each keeps its own open flag and shows its article in a dialog, and NewsCard lets compiled
 * callers run that card with their own composer.
 */
package com.example.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.R
import com.example.data.NewsItem
import com.example.ui.RadioAppScreenSingletons.closeNewsDialogLabel
import com.example.ui.RadioAppScreenSingletons.historyTabIcon
import com.example.ui.RadioAppScreenSingletons.historyTabLabel
import com.example.ui.RadioAppScreenSingletons.openInBrowserLabel

/**
 * Positions must match the branches of the when in RadioAppScreen: 1 is history, 2 news, and so
 * on. A new title needs a new branch, or it falls through to AboutTab.
 */
private val tabTitles = listOf("Rádio", "Passou", "Notícias", "Programas", "Feedback", "Sobre")

@Composable
fun RadioAppScreen(viewModel: RadioViewModel) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Battery states can change while the app is away, so they are read again on each resume.
    DisposableEffect(lifecycleOwner) {
        // addObserver brings a new observer up to the owner's current state, so an owner that is
        // already resumed triggers a battery read at once, not only on the next resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.updateBatterySaverStates()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returning this value as the effect's result ties cleanup to the same owner and observer
        // that were registered. The effect restarts whenever lifecycleOwner changes.
        RadioAppScreenDisposer(lifecycleOwner, observer)
    }
    val isAndroidAutoMode by viewModel.isAndroidAutoMode.collectAsState()
    // The early return skips the tab row entirely, so the tabs leave composition and lose their
    // remembered state, such as half-typed feedback.
    if (isAndroidAutoMode) {
        AndroidAutoScreen(viewModel)
        return
    }
    val activeTab by viewModel.activeTab.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(top = 24.dp)) {
            ScrollableTabRow(selectedTabIndex = activeTab) {
                tabTitles.forEachIndexed { index, title ->
                    if (index == 1) {
                        // Only the history tab uses the shared label and icon lambdas; its entry
                        // in tabTitles is not read here.
                        Tab(activeTab == index, { viewModel.setActiveTab(index) },
                            text = historyTabLabel, icon = historyTabIcon)
                    } else {
                        Tab(activeTab == index, { viewModel.setActiveTab(index) }, text = { Text(title) })
                    }
                }
            }
            // Any index outside 0 to 4 shows AboutTab.
            when (activeTab) {
                0 -> LiveTab(viewModel)
                1 -> HistoryTab(viewModel)
                2 -> NewsTab(viewModel)
                3 -> ProgramsTab()
                4 -> FeedbackTab(viewModel)
                else -> AboutTab()
            }
        }
    }
}

/**
 * Called in compiled form by NewsTabItemContent. The card is a @Composable lambda with no parameters of
 * its own, which compiles to a (Composer, Int) -> Unit that is invoked with the caller's composer.
 */
fun NewsCard(context: Context, item: NewsItem, composer: Composer, changed: Int) {
    val card: @Composable () -> Unit = { NewsCardContent(context, item) }
    @Suppress("UNCHECKED_CAST")
    (card as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
private fun NewsCardContent(context: Context, item: NewsItem) {
    // open is remembered per card, so each card's dialog opens on its own and resets when the card
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clickable { open = true }) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // No placeholder is set, so the slot stays blank while loading; the logo appears only
            // when loading fails.
            AsyncImage(
                model = item.imageUrl, contentDescription = null, contentScale = ContentScale.Crop,
                error = painterResource(R.drawable.img_logo_ovos_moles_transparent),
                modifier = Modifier.size(72.dp).clip(MaterialTheme.shapes.small)
            )
            Column(Modifier.padding(start = 12.dp)) {
                // The card caps the title at three lines, while the dialog shows it in full.
                Text(item.title, fontWeight = FontWeight.Bold, maxLines = 3)
                Text(item.pubDate, style = MaterialTheme.typography.bodySmall)
                Text(item.source, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
    // Tapping outside the dialog and the close button both clear open. The browser button leaves
    // it set, so the dialog is still showing on return.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(item.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(item.pubDate, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(item.description)
                }
            },
            confirmButton = { TextButton(onClick = { openLink(context, item.link) }, content = openInBrowserLabel) },
            dismissButton = { TextButton(onClick = { open = false }, content = closeNewsDialogLabel) }
        )
    }
}

