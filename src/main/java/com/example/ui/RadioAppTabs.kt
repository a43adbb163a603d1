/*
 * Lays out the bodies of the tabs and the car-mode screen. Each composable reads view model state
 * through collectAsState, so it recomposes when a flow emits, and sends taps back as view model
 * calls. Purely local state, such as dialog visibility, the open WebView address and form text,
 * lives in remember and is lost when the tab leaves composition. Private helpers turn playback
 * state and second counts into text and build share and browse intents. PlayPauseButton is shared
 * by LiveTab and AndroidAutoScreen, and fixed texts, icons and slider parts come from
 * RadioAppScreenSingletons.
 */
package com.example.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.RadioAppScreenSingletons.closeSleepTimerDialogLabel
import com.example.ui.RadioAppScreenSingletons.closeWebViewLabel
import com.example.ui.RadioAppScreenSingletons.emailFieldIcon
import com.example.ui.RadioAppScreenSingletons.emailFieldLabel
import com.example.ui.RadioAppScreenSingletons.emailFieldPlaceholder
import com.example.ui.RadioAppScreenSingletons.exitCarModeIcon
import com.example.ui.RadioAppScreenSingletons.feedbackSentNotice
import com.example.ui.RadioAppScreenSingletons.messageFieldIcon
import com.example.ui.RadioAppScreenSingletons.messageFieldLabel
import com.example.ui.RadioAppScreenSingletons.messageFieldPlaceholder
import com.example.ui.RadioAppScreenSingletons.nameFieldIcon
import com.example.ui.RadioAppScreenSingletons.nameFieldLabel
import com.example.ui.RadioAppScreenSingletons.nameFieldPlaceholder
import com.example.ui.RadioAppScreenSingletons.optimisePlaybackLabel
import com.example.ui.RadioAppScreenSingletons.programMixcloudButtonContent
import com.example.ui.RadioAppScreenSingletons.reloadNewsLabel
import com.example.ui.RadioAppScreenSingletons.sendFeedbackButtonContent
import com.example.ui.RadioAppScreenSingletons.shareHistoryTrackIcon
import com.example.ui.RadioAppScreenSingletons.shareNowPlayingIcon
import com.example.ui.RadioAppScreenSingletons.sleepTimerDialogTitle
import com.example.ui.RadioAppScreenSingletons.stationStoryContent
import com.example.ui.RadioAppScreenSingletons.visitMixcloudButtonContent
import com.example.ui.RadioAppScreenSingletons.volumeSliderThumb
import com.example.ui.RadioAppScreenSingletons.volumeSliderTrack

/**
 * Programme links are this string plus a path, so the concatenation relies on its trailing slash.
 */
private const val MIXCLOUD_URL = "https://www.mixcloud.com/ondazefira/"

// The station's programmes, shown on the programmes tab
private val programs = listOf(
    CustomProgramItem(
        "Manhãs de Aveiro", "Música portuguesa e as notícias da região para começar o dia.", "Manhãs",
        MIXCLOUD_URL + "manhas-de-aveiro/", MIXCLOUD_URL + "manhas-de-aveiro/", "Ouvir", Color(0xFFE65100), Icons.Filled.Mic
    ),
    CustomProgramItem(
        "Clássicos da Noite", "Os grandes clássicos que marcaram as rádios de Aveiro.", "Noite",
        MIXCLOUD_URL + "classicos-da-noite/", null, "Ouvir", Color(0xFF283593), Icons.Filled.Headphones
    )
)


/**
 * A when used as an expression must cover every case, so a new PlaybackState needs a branch here.
 * Errors show the message they carry rather than a fixed label.
 */
private fun playbackLabel(state: PlaybackState): String = when (state) {
    PlaybackState.Idle -> "Parado"
    PlaybackState.Loading -> "A carregar..."
    PlaybackState.Playing -> "Em direto"
    PlaybackState.Paused -> "Em pausa"
    is PlaybackState.Error -> state.message
}

/**
 * Whole minutes and leftover seconds, each padded to two digits: 125 gives "02:05". Minutes are
 * not wrapped into hours, so 3725 gives "62:05".
 */
private fun formatCountdown(seconds: Long): String = "%02d:%02d".format(seconds / 60, seconds % 60)

/**
 * The order is artist, then title. LiveTab passes currentTrack's first and second in that order,
 * so first is the artist and second the title.
 */
private fun shareSong(context: Context, artist: String, title: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "A ouvir \"$title\" de $artist na Onda Zefira!")
    }
    // createChooser makes the system show the app picker each time instead of using a remembered
    // default.
    context.startActivity(Intent.createChooser(send, "Partilhar música"))
}

/**
 * Internal rather than private because NewsCardContent also opens article links through it.
 */
internal fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * size is in dp and the icon is half of it, so 72 gives a 36dp icon and 80 gives 40dp. Only
 * Playing shows the pause icon; Loading, Paused, Idle and Error all show play. Every tap goes to
 * togglePlayPause either way.
 */
@Composable
private fun PlayPauseButton(viewModel: RadioViewModel, size: Int) {
    val state by viewModel.playbackState.collectAsState()
    val playing = state == PlaybackState.Playing
    FilledIconButton(onClick = { viewModel.togglePlayPause() }, modifier = Modifier.size(size.dp)) {
        Icon(
            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (playing) "Pausar" else "Reproduzir",
            modifier = Modifier.size((size / 2).dp)
        )
    }
}

/**
 * Collects eight flows, so a change in any one recomposes the whole tab. The title (track.second)
 * is shown above the artist (track.first).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LiveTab(viewModel: RadioViewModel) {
    val context = LocalContext.current
    val track by viewModel.currentTrack.collectAsState()
    val cover by viewModel.coverUrl.collectAsState()
    val state by viewModel.playbackState.collectAsState()
    val volume by viewModel.volume.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val timerRemaining by viewModel.timerRemaining.collectAsState()
    val powerSave by viewModel.isPowerSaveModeActive.collectAsState()
    val optimizationIgnored by viewModel.isBatteryOptimizationIgnored.collectAsState()
    // The timer dialog's visibility is not saved, so the dialog closes when the activity is
    // recreated.
    var showTimer by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The logo is both placeholder and error image, so it shows while the cover loads and when
        // loading fails.
        AsyncImage(
            model = cover, contentDescription = "Capa", contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.img_logo_ovos_moles_transparent),
            error = painterResource(R.drawable.img_logo_ovos_moles_transparent),
            modifier = Modifier.size(220.dp).clip(MaterialTheme.shapes.large)
        )
        Text(track.second, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(track.first, style = MaterialTheme.typography.titleMedium)
        Text(playbackLabel(state), color = MaterialTheme.colorScheme.primary)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            IconButton(onClick = { showTimer = true }) {
                Icon(Icons.Filled.Timer, contentDescription = "Temporizador")
            }
            PlayPauseButton(viewModel, 72)
            FilledIconButton(onClick = { shareSong(context, track.first, track.second) }) {
                shareNowPlayingIcon()
            }
        }
        // timerRemaining is read as seconds, as formatCountdown expects. The countdown line
        // appears only while it is above zero.
        if (timerRemaining > 0) {
            Text("Pausa em ${formatCountdown(timerRemaining)}")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.toggleMute() }) {
                Icon(
                    if (isMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = if (isMuted) "Ativar som" else "Silenciar"
                )
            }
            // No valueRange is given, so the slider runs over its default 0 to 1, and volume is
            // expected in that range. Every drag step calls setVolume.
            Slider(
                value = volume, onValueChange = { viewModel.setVolume(it) }, modifier = Modifier.weight(1f),
                thumb = volumeSliderThumb, track = volumeSliderTrack
            )
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.BatteryAlert, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.size(8.dp))
                    Text("Bateria", fontWeight = FontWeight.Bold)
                }
                // Both lines show the values from the last updateBatterySaverStates call.
                // RadioAppScreen makes that call on each resume, so coming back from the settings
                // opened below refreshes them.
                Text(if (powerSave) "Poupança de energia: ativa" else "Poupança de energia: inativa")
                Text(if (optimizationIgnored) "Otimização de bateria: desativada" else "Otimização de bateria: ativa")
                Button(onClick = { viewModel.openBatterySettings() }, content = optimisePlaybackLabel)
            }
        }
        // RadioAppScreen watches isAndroidAutoMode and swaps the whole tab screen for
        // AndroidAutoScreen.
        OutlinedButton(onClick = { viewModel.setAndroidAutoMode(true) }) {
            Icon(Icons.Filled.DirectionsCar, null)
            Spacer(Modifier.size(8.dp))
            Text("Modo Android Auto")
        }
    }

    if (showTimer) {
        AlertDialog(
            onDismissRequest = { showTimer = false },
            title = sleepTimerDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Cancel shows only while a timer runs and does not close the dialog. The
                    // remaining-time block goes away once timerRemaining reaches zero.
                    if (timerRemaining > 0) {
                        Text("Tempo restante: ${formatCountdown(timerRemaining)}")
                        TextButton(onClick = { viewModel.cancelSleepTimer() }) { Text("Cancelar temporizador") }
                    }
                    // Picking a duration passes whole minutes to setSleepTimer and closes the
                    // dialog in the same click.
                    listOf(15, 30, 60, 90).forEach { minutes ->
                        TextButton(onClick = { viewModel.setSleepTimer(minutes); showTimer = false }) {
                            Text("$minutes minutos")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTimer = false }, content = closeSleepTimerDialogLabel) }
        )
    }
}

@Composable
internal fun HistoryTab(viewModel: RadioViewModel) {
    val context = LocalContext.current
    val history by viewModel.songHistory.collectAsState()
    // An empty history shows only this message and returns before any list is built.
    if (history.isEmpty()) {
        Text("Ainda não passou nenhuma música.", Modifier.padding(16.dp))
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items have no key, so rows are tracked by position.
        items(history) { item ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = item.coverUrl, contentDescription = null, contentScale = ContentScale.Crop,
                    error = painterResource(R.drawable.img_logo_ovos_moles_transparent),
                    modifier = Modifier.size(56.dp).clip(MaterialTheme.shapes.small)
                )
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(item.title, fontWeight = FontWeight.Bold)
                    Text(item.artist, style = MaterialTheme.typography.bodySmall)
                }
                // Shares this row's song in the same text format the live tab uses.
                IconButton(onClick = { shareSong(context, item.artist, item.title) }, content = shareHistoryTrackIcon)
            }
        }
    }
}

@Composable
internal fun NewsTab(viewModel: RadioViewModel) {
    val context = LocalContext.current
    val news by viewModel.newsList.collectAsState()
    val loading by viewModel.isNewsLoading.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reload asks refreshNews to post a notification. The second button only calls
            // triggerTestPushNotification and does not reload the list.
            Button(onClick = { viewModel.refreshNews(showNotification = true) }, content = reloadNewsLabel)
            OutlinedButton(onClick = { viewModel.triggerTestPushNotification() }) {
                Icon(Icons.Filled.Notifications, null)
                Text("Notificação")
            }
        }
        // The spinner sits above the list rather than replacing it, so earlier items stay visible
        // during a reload.
        if (loading) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(24.dp))
                Text("A carregar notícias...", Modifier.padding(start = 12.dp))
            }
        }
        // NewsTabItemContent composes each row from the current list and context, and
        // NewsTabContentTypeLookup supplies each index's content type. The cast lets that object
        // be passed where a composable item lambda is expected.
        LazyColumn(Modifier.fillMaxSize()) {
            @Suppress("UNCHECKED_CAST")
            items(
                count = news.size,
                contentType = NewsTabContentTypeLookup(NewsTabNullKey, news),
                itemContent = NewsTabItemContent(news, context) as @Composable LazyItemScope.(Int) -> Unit
            )
        }
    }
}

@Composable
internal fun ProgramsTab() {
    // null means no page dialog. Any address a button stores here opens the WebView dialog below
    // on that page.
    var webUrl by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        programs.forEach { program ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(program.icon, null, tint = program.accentColor)
                        Spacer(Modifier.size(8.dp))
                        Text(program.title, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(program.tag, color = program.accentColor, style = MaterialTheme.typography.labelMedium)
                    }
                    Text(program.description, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { webUrl = program.mixcloudUrl }, content = programMixcloudButtonContent)
                        // The second programme has no playUrl, so only its first button is shown.
                        program.playUrl?.let { url ->
                            Button(onClick = { webUrl = url }) { Text(program.buttonLabel) }
                        }
                    }
                }
            }
        }
        Button(onClick = { webUrl = MIXCLOUD_URL }, modifier = Modifier.fillMaxWidth(), content = visitMixcloudButtonContent)
    }
    // AndroidView runs its factory once, when the view is created, and has no update block, so the
    // page is fixed at creation. Closing sets webUrl to null, which removes the WebView, and the
    // next open builds a new one.
    webUrl?.let { url ->
        Dialog(onDismissRequest = { webUrl = null }) {
            // The height is fixed at 480dp. The WebView takes weight 1f, which leaves just enough
            // room for the close button beneath it.
            Surface(Modifier.fillMaxWidth().height(480.dp), shape = MaterialTheme.shapes.large) {
                Column {
                    AndroidView(
                        factory = { ctx -> podcastsWebView(ctx, url) },
                        modifier = Modifier.weight(1f).fillMaxWidth()
                    )
                    TextButton(onClick = { webUrl = null }, content = closeWebViewLabel)
                }
            }
        }
    }
}

/**
 * The client is set before loadUrl, so the first navigation already goes through it. JavaScript is
 * turned on for the loaded pages, and the lint warning for that is suppressed.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun podcastsWebView(context: Context, url: String) = WebView(context).apply {
    webViewClient = PodcastsWebViewClient()
    settings.javaScriptEnabled = true
    loadUrl(url)
}

@Composable
internal fun FeedbackTab(viewModel: RadioViewModel) {
    val history by viewModel.feedbackHistory.collectAsState()
    // Form text and the sent flag live in remember, so switching tabs or rotating the screen
    // clears them.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(), label = nameFieldLabel,
            placeholder = nameFieldPlaceholder, leadingIcon = nameFieldIcon
        )
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), label = emailFieldLabel,
            placeholder = emailFieldPlaceholder, leadingIcon = emailFieldIcon,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        OutlinedTextField(
            message, { message = it }, Modifier.fillMaxWidth().height(140.dp), label = messageFieldLabel,
            placeholder = messageFieldPlaceholder, leadingIcon = messageFieldIcon
        )
        // Every message gets the same fixed subject. The button is enabled only when name and
        // message are not blank; email may be empty. The fields clear and the notice appears only
        // when the view model invokes the callback.
        Button(
            onClick = {
                viewModel.submitFeedback(name, email, "Feedback da App", message) {
                    submitted = true
                    name = ""
                    email = ""
                    message = ""
                }
            },
            enabled = name.isNotBlank() && message.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = sendFeedbackButtonContent
        )
        // Nothing in this composable sets submitted back to false, so the notice stays up while
        // the next message is typed, until the tab leaves composition.
        if (submitted) {
            Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.medium) {
                feedbackSentNotice()
            }
        }
        // Messages are drawn in a plain scrolling column rather than a lazy list, so all are
        // composed at once, in the order feedbackHistory gives.
        if (history.isNotEmpty()) {
            Text("Mensagens enviadas", fontWeight = FontWeight.Bold)
            history.forEach { feedback ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${feedback.name} · ${feedback.subject}", fontWeight = FontWeight.Bold)
                        Text(feedback.message)
                    }
                }
            }
        }
    }
}

@Composable
internal fun AboutTab() {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(painterResource(R.drawable.img_logo_ovos_moles_transparent), "Logótipo", Modifier.size(120.dp))
        // Card's content slot is a ColumnScope lambda, so the shared story block fits it directly
        // and brings its own padding.
        Card(content = stationStoryContent)
        LinkRow("Website", { Icon(Icons.Filled.Language, null, tint = MaterialTheme.colorScheme.primary) }) {
            openLink(context, "https://radio.example/")
        }
        LinkRow("Facebook", { Image(painterResource(R.drawable.ic_facebook), null, Modifier.size(24.dp)) }) {
            openLink(context, "https://www.facebook.com/radioexemplo")
        }
        LinkRow("Instagram", { Image(painterResource(R.drawable.ic_instagram), null, Modifier.size(24.dp)) }) {
            openLink(context, "https://www.instagram.com/radioexemplo")
        }
        LinkRow("E-mail", { Icon(Icons.Filled.Email, null, tint = MaterialTheme.colorScheme.primary) }) {
            // ACTION_SENDTO with a mailto URI limits the choice to email apps, unlike the
            // ACTION_VIEW links above.
            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:radio@radio.example")))
        }
    }
}

/**
 * Shared button layout for the about tab: the caller's icon, an 8dp gap, then the label, with the
 * whole width clickable.
 */
@Composable
private fun LinkRow(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        icon()
        Spacer(Modifier.size(8.dp))
        Text(label)
    }
}

/**
 * Box children draw in order, so the full-screen image is the background, the exit button sits at
 * the top over it and the info panel is centred above both. Exit clears the mode, and
 * RadioAppScreen shows the tabs again.
 */
@Composable
internal fun AndroidAutoScreen(viewModel: RadioViewModel) {
    val track by viewModel.currentTrack.collectAsState()
    val state by viewModel.playbackState.collectAsState()
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Image(
            painterResource(R.drawable.android_auto_mockup_1782119972923), "Android Auto",
            Modifier.fillMaxSize(), contentScale = ContentScale.Crop
        )
        IconButton(onClick = { viewModel.setAndroidAutoMode(false) }, modifier = Modifier.padding(top = 24.dp), content = exitCarModeIcon)
        Column(
            Modifier.align(Alignment.Center).background(Color(0xCC000000), RoundedCornerShape(16.dp)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(track.second, color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // The artist uses the same fixed colour as exitCarModeIcon's tint, so it does not
            // follow the theme.
            Text(track.first, color = Color(0xFFFFD33C), style = MaterialTheme.typography.titleMedium)
            Text(playbackLabel(state), color = Color.White)
            PlayPauseButton(viewModel, 80)
        }
    }
}
