/*
 * Holds the state of a radio player screen as StateFlows and keeps it in step with the Media3
 * player owned by RadioService. The init block starts and binds the service. When the connection
 * arrives, a Player.Listener and a one-time sync turn player callbacks into playback state, track
 * text, volume and mute. Stream metadata and a 9-second panel poll both feed updateTrack, which
 * strips station slogans, splits combined "artist - title" strings, keeps a newest-first history
 * of up to 10 entries and runs one cancellable cover lookup at a time. The same class also loads
 * news from four feeds in parallel, runs a sleep timer, tracks power-save status through a
 * broadcast receiver and stores feedback through a DAO, and onCleared releases the jobs, listener,
 * receiver and binding.
 */
package com.example.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import coil.ImageLoader
import coil.request.ImageRequest
import com.example.data.MetadataFetcher
import com.example.data.NewsItem
import com.example.data.NewsParser
import com.example.service.RadioService
import com.example.util.NotificationHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Uses only the application context, so the service binding, receiver and image loader live as
 * long as the process. They are released in onCleared rather than with any screen.
 */
class RadioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Used for starting and binding the service, registering the receiver, building image requests
     * and reading power settings.
     */
    internal val context = application.applicationContext

    internal val newsParser = NewsParser()
    internal val metadataFetcher = MetadataFetcher()
    private val notificationHelper = NotificationHelper(context)

    /**
     * Loads cover images for updatePlayerSessionMetadata before they are downscaled into artwork
     * bytes.
     */
    internal val coilImageLoader: ImageLoader = ImageLoader(context)

    // Feedback database
    private val feedbackDatabase = com.example.data.FeedbackDatabase.getDatabase(context)
    /**
     * The single source for both the feedbackHistory flow and the inserts in submitFeedback.
     */
    private val feedbackDao = feedbackDatabase.feedbackDao()

    /**
     * Errors from the DAO flow are logged and turned into an empty list by
     * handleFeedbackHistoryError. WhileSubscribed(5000) keeps the query alive for 5 s after the last
     * collector leaves.
     */
    val feedbackHistory: StateFlow<List<com.example.data.FeedbackEntity>> = feedbackDao.getAllFeedback()
        .catch { handleFeedbackHistoryError(it) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = emptyList()
        )

    /**
     * True only between an onServiceConnected that delivered a RadioService.LocalBinder and the
     * next onServiceDisconnected.
     */
    private val _isServiceBound = MutableStateFlow(false)
    val isServiceBound = _isServiceBound.asStateFlow()

    /**
     * Kept apart from radioService so the listener can be removed from the same player it was
     * added to, and so listener callbacks can read its state.
     */
    private var boundPlayer: Player? = null

    // Service Connection to bind to RadioService
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, serviceBinder: IBinder?) {
            // A binder of any other type fails the safe cast, leaving the view model unbound with
            // no listener attached.
            val binder = serviceBinder as? RadioService.LocalBinder
            if (binder != null) {
                radioService = binder.getService()
                _isServiceBound.value = true
                val player = radioService?.player
                boundPlayer = player
                if (player != null) {
                    // The listener is attached before syncWithPlayer, so any change made after the
                    // sync still arrives as a callback, while the sync covers state that was set
                    // before binding.
                    setupPlayerListener(player)
                    syncWithPlayer(player)
                }
            }
        }

        // Android calls this when the service's process goes away, not on unbindService. Clearing
        // the references turns play, mute and volume pushes into no-ops until a new connection
        // arrives.
        override fun onServiceDisconnected(name: ComponentName?) {
            radioService = null
            _isServiceBound.value = false
            boundPlayer?.removeListener(playerListener)
            boundPlayer = null
        }
    }

    /**
     * Set only by onServiceConnected. When it is null, togglePlayPause falls back to driving the
     * player directly.
     */
    internal var radioService: RadioService? = null

    // Playback UI States
    private val _playbackState = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    val playbackState = _playbackState.asStateFlow()

    /**
     * Artist first, title second. updateTrack compares the cleaned pair against it to decide
     * between a new song and a cover-only update.
     */
    internal val _currentTrack = MutableStateFlow<Pair<String, String>>("Onda Zefira" to "A Sintonizar...")
    val currentTrack = _currentTrack.asStateFlow()

    /**
     * Newest entry first. updateTrack prepends entries and updateTrackHistoryFromPanel appends
     * them, and both cap the list at 10.
     */
    internal val _songHistory = MutableStateFlow<List<TrackHistoryItem>>(emptyList())
    val songHistory = _songHistory.asStateFlow()

    /**
     * Starts at the default logo URL. updateTrack compares against that exact URL to know when a
     * real cover may still replace it.
     */
    internal val _coverUrl = MutableStateFlow<String?>("https://radio.zefira.example/logo/logo.jpg")
    val coverUrl = _coverUrl.asStateFlow()

    private val _newsList = MutableStateFlow<List<NewsItem>>(emptyList())
    val newsList = _newsList.asStateFlow()

    private val _isNewsLoading = MutableStateFlow(false)
    val isNewsLoading = _isNewsLoading.asStateFlow()

    /**
     * Seconds left on the sleep timer. A value of 0 means no timer is running.
     */
    private val _timerRemaining = MutableStateFlow(0L)
    val timerRemaining = _timerRemaining.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted = _isMuted.asStateFlow()

    private val _volume = MutableStateFlow(1.0f)
    val volume = _volume.asStateFlow()

    /**
     * Volume captured by toggleMute when muting, restored on unmute. setVolume never updates it.
     */
    private var preMuteVolume: Float = 1.0f

    // Active tab navigation state
    private val _activeTab = MutableStateFlow(0)
    val activeTab = _activeTab.asStateFlow()

    // Car Mode Enabled
    private val _isAndroidAutoMode = MutableStateFlow(false)
    val isAndroidAutoMode = _isAndroidAutoMode.asStateFlow()

    // Battery Saver / Power Save tracking
    private val _isPowerSaveModeActive = MutableStateFlow(false)
    val isPowerSaveModeActive = _isPowerSaveModeActive.asStateFlow()

    private val _isBatteryOptimizationIgnored = MutableStateFlow(false)
    val isBatteryOptimizationIgnored = _isBatteryOptimizationIgnored.asStateFlow()

    /**
     * Each job reference lets a restart cancel the previous run before launching a new one.
     */
    private var timerJob: Job? = null
    private var metadataPollerJob: Job? = null
    private var bufferingTimeoutJob: Job? = null
    private var coverArtJob: Job? = null

    // Power save mode change receiver
    private var powerSaveReceiver: android.content.BroadcastReceiver? = null

    /**
     * Order matters. The service is started before binding so it keeps running after the view
     * model unbinds. News, polling and power state do not wait for the binding, because none of
     * them need the player.
     */
    init {
        // Start the service and bind
        val intent = Intent(context, RadioService::class.java)
        try {
            // startService can throw when the app is in the background on newer Android versions.
            // The failure is only logged, and binding still proceeds.
            context.startService(intent)
        } catch (e: Exception) {
            android.util.Log.e("RadioViewModel", "Failed to start service", e)
        }
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later on
        // the main thread, so boundPlayer stays null for the rest of init.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        // Load news
        refreshNews(showNotification = false)

        // Start polling for Sonicpanel public metadata
        startMetadataPolling()

        // Query battery saver settings
        updateBatterySaverStates()

        // Register broadcast receiver
        setUpPowerSaveReceiver()
    }

    /**
     * Re-reads the power flags on every power-save change broadcast. The receiver is kept in a
     * field so onCleared can unregister it.
     */
    private fun setUpPowerSaveReceiver() {
        powerSaveReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                if (intent?.action == android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
                    updateBatterySaverStates()
                }
            }
        }
        val filter = android.content.IntentFilter(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        try {
            // The overload that takes flags exists from API 26 onward. Older versions use the
            // two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.registerReceiver(powerSaveReceiver, filter, android.content.Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(powerSaveReceiver, filter)
            }
        } catch (e: Exception) {
            // Handle registration problems safely
            android.util.Log.e("RadioViewModel", "Failed to register powerSaveReceiver", e)
            // If the flagged registration threw, the plain overload is tried once more. A second
            // failure only logs, leaving the power flags updated only by explicit calls.
            try {
                context.registerReceiver(powerSaveReceiver, filter)
            } catch (t: Exception) {
                android.util.Log.e("RadioViewModel", "Final fallback for registering powerSaveReceiver failed", t)
            }
        }
    }

    /**
     * Called from init, from the receiver, and from any caller that wants fresh values. If the
     * system service is missing, the previous flag values stay unchanged.
     */
    fun updateBatterySaverStates() {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? android.os.PowerManager
            if (powerManager != null) {
                _isPowerSaveModeActive.value = powerManager.isPowerSaveMode
                // True when the app is on the system's battery-optimization exemption list for its
                // own package name.
                _isBatteryOptimizationIgnored.value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
        } catch (e: Exception) {
            android.util.Log.e("RadioViewModel", "Error updating battery saver states", e)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
     * context rather than an Activity.
     */
    fun openBatterySettings() {
        try {
            // First attempt to show a standard automatic prompt to exclude this app from optimizations
            val directIntent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The package URI tells the system which app to show the exemption prompt for.
                data = Uri.parse("package:${context.packageName}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(directIntent)
            android.util.Log.d("RadioViewModel", "Launched native ignore battery optimization dialog successfully")
        } catch (e: Exception) {
            try {
                // Secondary fallback to standard battery list if the direct dialog fails
                android.util.Log.w("RadioViewModel", "Direct request dial failed, falling back to general settings screen", e)
                // The general list screen takes no package data, so the user must find the app
                // there manually.
                val fallbackIntent = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                android.util.Log.e("RadioViewModel", "Could not open battery settings", e2)
            }
        }
    }

    /**
     * Stores the index as given, with no range check against the number of tabs.
     */
    fun setActiveTab(index: Int) {
        _activeTab.value = index
    }

    fun setAndroidAutoMode(enabled: Boolean) {
        _isAndroidAutoMode.value = enabled
    }

    // Listen to player updates
    private fun setupPlayerListener(player: Player) {
        player.addListener(playerListener)
    }

    // Sync with already existing player states on service bind
    private fun syncWithPlayer(player: Player) {
        // Only STATE_IDLE and STATE_BUFFERING get their own states here. A player that is ready or
        // ended but not playing shows as Paused.
        if (player.isPlaying) {
            _playbackState.value = PlaybackState.Playing
            refreshMetadata()
        } else {
            _playbackState.value = when (player.playbackState) {
                Player.STATE_IDLE -> PlaybackState.Idle
                Player.STATE_BUFFERING -> PlaybackState.Loading
                else -> PlaybackState.Paused
            }
        }
        
        // Extract metadata immediately
        var artistStr = player.mediaMetadata.artist?.toString()?.trim() ?: ""
        // When only one field is present, the code tries to split it on the first " - ". For
        // example, an empty artist with the title "A - B - C" becomes artist "A" and title "B -
        // C", because limit = 2 keeps later separators in the title. A single field with no
        // separator is kept as the title, and the station default becomes the artist.
        var titleStr = player.mediaMetadata.title?.toString()?.trim() ?: ""

        if (titleStr.isEmpty()) {
            titleStr = player.mediaMetadata.displayTitle?.toString()?.trim() ?: ""
        }

        if (artistStr.isEmpty() && titleStr.isNotEmpty()) {
            if (titleStr.contains(" - ")) {
                val split = titleStr.split(" - ", limit = 2)
                artistStr = split[0].trim()
                titleStr = split[1].trim()
            } else {
                artistStr = "Onda Zefira"
            }
        } else if (artistStr.isNotEmpty() && titleStr.isEmpty()) {
            if (artistStr.contains(" - ")) {
                val split = artistStr.split(" - ", limit = 2)
                artistStr = split[0].trim()
                titleStr = split[1].trim()
            } else {
                titleStr = artistStr
                artistStr = "Onda Zefira"
            }
        }

        // Nothing is pushed when both fields are empty, so a player without metadata leaves
        // currentTrack as it was.
        if (artistStr.isNotEmpty() && titleStr.isNotEmpty()) {
            updateTrack(artistStr, titleStr)
        }

        // Mute is inferred only from a volume of exactly 0, matching what setVolume and toggleMute
        // write.
        _isMuted.value = player.volume == 0.0f
        _volume.value = player.volume
    }

    /**
     * Shared by setupPlayerListener, onServiceDisconnected and onCleared, so the same instance is
     * added and removed.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                _playbackState.value = PlaybackState.Playing
                refreshMetadata()
            } else {
                // isPlaying turns false for a pause, a rebuffer or a stop alike. The bound
                // player's current state tells them apart, and Paused is used when no player is
                // bound.
                val p = boundPlayer
                if (p != null) {
                    if (p.playbackState == Player.STATE_BUFFERING) {
                        _playbackState.value = PlaybackState.Loading
                    } else if (p.playbackState == Player.STATE_IDLE) {
                        _playbackState.value = PlaybackState.Idle
                    } else {
                        _playbackState.value = PlaybackState.Paused
                    }
                } else {
                    _playbackState.value = PlaybackState.Paused
                }
            }
        }

        // Ignored when no player is bound, because the READY branch needs to read isPlaying from
        // it.
        override fun onPlaybackStateChanged(playbackState: Int) {
            val p = boundPlayer
            if (p != null) {
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        _playbackState.value = PlaybackState.Idle
                    }
                    Player.STATE_BUFFERING -> {
                        _playbackState.value = PlaybackState.Loading
                    }
                    // READY means able to play. Whether the UI shows Playing or Paused depends on
                    // whether the player is actually playing.
                    Player.STATE_READY -> {
                        if (p.isPlaying) {
                            _playbackState.value = PlaybackState.Playing
                        } else {
                            _playbackState.value = PlaybackState.Paused
                        }
                    }
                    // For a live stream, an ended state is reported as an error message. This
                    // listener does not itself restart playback.
                    Player.STATE_ENDED -> {
                        _playbackState.value = PlaybackState.Error("A reconectar...")
                    }
                }
            }
        }

        // Every playback error maps to the same retry message. Only the log keeps the error code
        // name.
        override fun onPlayerError(error: PlaybackException) {
            android.util.Log.e("RadioViewModel", "ExoPlayer Error Code: ${error.errorCodeName}", error)
            _playbackState.value = PlaybackState.Error("A ligar novamente...")
        }

        // This uses the same split rules as syncWithPlayer. When both artist and title are
        // present, they pass through unchanged even if the title contains " - ".
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            val artistStr = mediaMetadata.artist?.toString()?.trim() ?: ""
            var titleStr = mediaMetadata.title?.toString()?.trim() ?: ""

            if (titleStr.isEmpty()) {
                titleStr = mediaMetadata.displayTitle?.toString()?.trim() ?: ""
            }
            
            android.util.Log.d("RadioViewModel", "onMediaMetadataChanged received: artist='$artistStr', title='$titleStr'")

            val finalArtist: String
            val finalTitle: String

            if (artistStr.isEmpty() && titleStr.isNotEmpty()) {
                if (titleStr.contains(" - ")) {
                    val split = titleStr.split(" - ", limit = 2)
                    finalArtist = split[0].trim()
                    finalTitle = split[1].trim()
                } else {
                    finalArtist = "Onda Zefira"
                    finalTitle = titleStr
                }
            } else if (artistStr.isNotEmpty() && titleStr.isEmpty()) {
                if (artistStr.contains(" - ")) {
                    val split = artistStr.split(" - ", limit = 2)
                    finalArtist = split[0].trim()
                    finalTitle = split[1].trim()
                } else {
                    finalArtist = "Onda Zefira"
                    finalTitle = artistStr
                }
            } else {
                finalArtist = artistStr
                finalTitle = titleStr
            }

            if (finalArtist.isNotEmpty() && finalTitle.isNotEmpty()) {
                updateTrack(finalArtist, finalTitle)
            }
        }
    }

    /**
     * Central writer for track text, cover and history. It cleans the input, then either upgrades
     * the cover of an unchanged track or records a new track. For a new track it resets the cover
     * to the default and starts a lookup. forcedCoverUrl comes from the panel poll, and the other
     * callers leave it null.
     */
    private fun updateTrack(artist: String, title: String, forcedCoverUrl: String? = null) {
        var cleanArtist = artist.trim()
        var cleanTitle = title.trim()

        // List of station generic names and slogans
        val stationNames = listOf(
            "Em Direto Onda Zefira",
            "Onda Zefira - Em Direto",
            "Onda Zefira Em Direto",
            "Onda Zefira - Em Directo",
            "Onda Zefira Em Directo",
            "Zefira Onda - Em Direto",
            "Em Direto",
            "Em Directo",
            "Onda Zefira",
            "Zefira Onda",
            "Zefira",
            "O melhor de Aveiro",
            "O melhor d'Aveiro"
        )

        // Clean dynamic suffix hyphens and generic station variants completely
        stationNames.forEach { station ->
            // Check if artist is exactly the station name (case-insensitive)
            if (cleanArtist.equals(station, ignoreCase = true)) {
                // An exact match empties the field so that the fallback rules below can fill it
                // in.
                cleanArtist = ""
            } else {
                // Strip trailing/leading hyphens like " - <station>"
                var modified = cleanArtist.replace(Regex("(?i)\\s*-\\s*${Regex.escape(station)}"), "")
                // Strip trailing/leading hyphens like "<station> - "
                modified = modified.replace(Regex("(?i)${Regex.escape(station)}\\s*-\\s*"), "")
                // Strip any plain word instances if they still exist
                modified = modified.replace(Regex("(?i)${Regex.escape(station)}"), "")
                cleanArtist = modified.trim()
            }

            // Check if title is exactly the station name
            if (cleanTitle.equals(station, ignoreCase = true)) {
                cleanTitle = ""
            } else {
                // Strip trailing/leading hyphens like " - <station>"
                var modified = cleanTitle.replace(Regex("(?i)\\s*-\\s*${Regex.escape(station)}"), "")
                // Strip trailing/leading hyphens like "<station> - "
                modified = modified.replace(Regex("(?i)${Regex.escape(station)}\\s*-\\s*"), "")
                // Strip any plain word instances if they still exist
                modified = modified.replace(Regex("(?i)${Regex.escape(station)}"), "")
                cleanTitle = modified.trim()
            }
        }

        // Smartly split mixed strings, as some providers combine both artist and title
        if (cleanArtist.isEmpty() && cleanTitle.isEmpty()) {
            // If nothing is left after stripping, the station default artist and default title are
            // used, which keeps this pair out of the history.
            cleanArtist = "Onda Zefira"
            cleanTitle = "Em Direto"
        } else if (cleanArtist.isEmpty()) {
            // The split uses the same first-separator rule as the listener. For example, "X - Y"
            // becomes artist "X" and title "Y", and a title without a separator gets the default
            // artist.
            if (cleanTitle.contains(" - ")) {
                val split = cleanTitle.split(" - ", limit = 2)
                cleanArtist = split[0].trim()
                cleanTitle = split[1].trim()
            } else {
                cleanArtist = "Onda Zefira"
            }
        } else if (cleanTitle.isEmpty()) {
            if (cleanArtist.contains(" - ")) {
                val split = cleanArtist.split(" - ", limit = 2)
                cleanArtist = split[0].trim()
                cleanTitle = split[1].trim()
            } else {
                cleanTitle = "Em Direto"
            }
        }

        // Strip "(áudio oficial)" or "[áudio oficial]" and variants (case-insensitive)
        cleanTitle = cleanTitle.replace(Regex("(?i)\\s*[\\(\\[]\\s*[áa]udio\\s+oficial\\s*[\\)\\]]"), "")

        // Strip "(vídeo oficial)" or "[vídeo oficial]" and variants (case-insensitive)
        cleanTitle = cleanTitle.replace(Regex("(?i)\\s*[\\(\\[]\\s*v[íi]deo\\s+oficial\\s*[\\)\\]]"), "")
        // The tag patterns already consume the whitespace before the bracket. For example, "Song
        // (áudio oficial)" becomes "Song", and this trim removes anything left at the edges.
        cleanTitle = cleanTitle.trim()

        val current = _currentTrack.value
        // The same cleaned pair means the same song. Each 9-second poll lands here, and only a
        // cover upgrade is allowed.
        if (current.first == cleanArtist && current.second == cleanTitle) {
            val currentCover = _coverUrl.value
            // Any URL containing "placeholder" is treated as no cover at all.
            if (forcedCoverUrl != null && !forcedCoverUrl.contains("placeholder")) {
                // Upgrades only from the default logo or null, so a cover already found by the
                // lookup is not overwritten by a later panel URL.
                if (currentCover == "https://radio.zefira.example/logo/logo.jpg" || currentCover == null) {
                    _coverUrl.value = forcedCoverUrl
                    // Update history item cover
                    _songHistory.value = _songHistory.value.map { item ->
                        if (item.artist == cleanArtist && item.title == cleanTitle) {
                            item.copy(coverUrl = forcedCoverUrl)
                        } else {
                            item
                        }
                    }
                    // The cover push runs in its own coroutine because updateSessionMetadata
                    // suspends, while this function does not.
                    boundPlayer?.let { p -> viewModelScope.launch { updateSessionMetadata(context, forcedCoverUrl, cleanTitle, cleanArtist, p) } }
                }
            }
            // Returning here skips the history and the cover lookup, so repeated polls for one
            // song do not restart the search.
            return
        }

        _currentTrack.value = cleanArtist to cleanTitle

        // Set cover art
        var newCover = "https://radio.zefira.example/logo/logo.jpg"

        // Validate if the forced cover URL is a placeholder image
        if (forcedCoverUrl != null && !forcedCoverUrl.contains("placeholder")) {
            // A usable panel cover is shown at once. Otherwise the default stays until the lookup
            // finishes.
            newCover = forcedCoverUrl
        }

        _coverUrl.value = newCover
        
        // Add to track history list if not a default title and not duplicate of top
        val isDefaultArtist = cleanArtist.trim() == "Onda Zefira"
        // Both default titles count as "nothing playing", but only when paired with the default
        // artist.
        val isDefaultTitle = cleanTitle.trim() == "Em Direto" || cleanTitle.trim() == "Ao Vivo"

        if (cleanArtist.trim().isNotEmpty() && cleanTitle.trim().isNotEmpty() && !(isDefaultArtist && isDefaultTitle)) {
            val historyItem = TrackHistoryItem(cleanArtist.trim(), cleanTitle.trim(), newCover)
            val currentHistory = _songHistory.value
            val currentTop = currentHistory.firstOrNull()
            // Duplicates are checked only against the top entry, with an exact, case-sensitive
            // match. The same song heard again after another song is added again.
            if (currentTop == null || currentTop.artist != cleanArtist.trim() || currentTop.title != cleanTitle.trim()) {
                // The new entry is prepended and the list cut to 10, so an 11th entry drops the
                // oldest.
                _songHistory.value = (listOf(historyItem) + currentHistory).take(10)
            }
        }

        // Look up album artwork in the background when no usable cover was provided
        coverArtJob?.cancel()
        // Cancelling the previous job keeps a slow lookup for an older song from writing its
        // result after a newer song has started.
        coverArtJob = viewModelScope.launch {
            // With a usable panel cover, no lookup is needed. The cover goes straight to the
            // session metadata.
            if (forcedCoverUrl != null && !forcedCoverUrl.contains("placeholder")) {
                boundPlayer?.let { updateSessionMetadata(context, forcedCoverUrl, cleanTitle, cleanArtist, it) }
                return@launch
            }
            val artistKey = cleanArtist.trim()
            val titleKey = cleanTitle.trim()
            val isStationDefault = artistKey == "Onda Zefira" && (titleKey == "Em Direto" || titleKey == "Ao Vivo")
            // No lookup is made for the station default pair, so itunesCover is null and the
            // default is pushed.
            val itunesCover = if (isStationDefault) null else metadataFetcher.fetchAlbumArtFromItunes(artistKey, titleKey)
            // The fetch suspends, and the track may change meanwhile. The result is applied only
            // if the same cleaned pair is still current.
            if (_currentTrack.value != (cleanArtist to cleanTitle)) return@launch
            if (itunesCover != null) {
                _coverUrl.value = itunesCover
                _songHistory.value = _songHistory.value.map { item ->
                    if (item.artist == artistKey && item.title == titleKey) {
                        item.copy(coverUrl = itunesCover)
                    } else {
                        item
                    }
                }
                boundPlayer?.let { updateSessionMetadata(context, itunesCover, cleanTitle, cleanArtist, it) }
            } else {
                // newCover is always the default logo here, because a usable forced cover already
                // returned above.
                boundPlayer?.let { updateSessionMetadata(context, newCover, cleanTitle, cleanArtist, it) }
            }
        }
    }

    /**
     * Produces a small JPEG for lock-screen artwork, returning null on any failure so the caller
     * stores no artwork.
     */
    internal fun getDrawableBytes(context: Context, drawable: Drawable): ByteArray? {
        try {
            val bitmap: Bitmap = if (drawable is BitmapDrawable) {
                val originalBitmap = drawable.bitmap
                // A HARDWARE-config bitmap is first copied into a software ARGB_8888 bitmap before
                // scaling and compressing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && originalBitmap.config == Bitmap.Config.HARDWARE) {
                    originalBitmap.copy(Bitmap.Config.ARGB_8888, false)
                } else {
                    originalBitmap
                }
            } else {
                // Drawables with no intrinsic size report a non-positive value and are drawn onto
                // a 256x256 canvas instead.
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 256
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 256
                val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(bm)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bm
            }

            // Standard lock screen thumbnail sizes are small. 128x128 is ideal.
            val targetSize = 128
            // Only images larger than 128 on a side are scaled, and the aspect ratio is kept. For
            // example, 600x400 has ratio 1.5 and becomes 128x85, 300x600 becomes 64x128, and
            // 500x500 (ratio 1.0, not above 1) becomes 128x128.
            val finalBitmap = if (bitmap.width > targetSize || bitmap.height > targetSize) {
                val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                val (newWidth, newHeight) = if (aspectRatio > 1.0f) {
                    targetSize to (targetSize / aspectRatio).toInt()
                } else {
                    (targetSize * aspectRatio).toInt() to targetSize
                }
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            } else {
                bitmap
            }

            val outputStream = java.io.ByteArrayOutputStream()
            // Compress to JPEG with 75% quality to make sure file size is low and stable
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream)
            // Quality 75 keeps the byte array small. Its size is logged for checking.
            val resultBytes = outputStream.toByteArray()
            android.util.Log.d("RadioViewModel", "Downscaled artwork successful: ${resultBytes.size} bytes")
            return resultBytes
        } catch (e: Exception) {
            android.util.Log.e("RadioViewModel", "Error converting drawable to bytes", e)
            return null
        }
    }

    /**
     * Does nothing when no player is bound. It loads the image, downscales it and rewrites the
     * metadata of whichever item is current once loading ends.
     */
    internal fun updatePlayerSessionMetadata(artist: String, title: String, coverUrl: String) {
        val player = boundPlayer ?: return
        // Push artist, title and downscaled artwork to the player's current media item
        viewModelScope.launch {
            // With allowHardware(false), Coil returns a software bitmap, so getDrawableBytes does
            // not need its HARDWARE copy.
            val request = ImageRequest.Builder(context)
                .data(coverUrl)
                .allowHardware(false)
                .build()
            // execute suspends until the load ends. A failed load gives a null drawable and
            // therefore null artwork bytes.
            val drawable = coilImageLoader.execute(request).drawable
            val artworkBytes = drawable?.let { getDrawableBytes(context, it) }
            // The item is read after the image load, so the item current at that moment receives
            // the metadata. With no item, nothing is written.
            val currentItem = player.currentMediaItem ?: return@launch
            val metadata = currentItem.mediaMetadata.buildUpon()
                .setArtist(artist)
                .setTitle(title)
                .setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                .build()
            // The item at the current index is replaced with a copy carrying the new artist, title
            // and artwork, leaving its other fields as they were.
            player.replaceMediaItem(
                player.currentMediaItemIndex,
                currentItem.buildUpon().setMediaMetadata(metadata).build()
            )
        }
    }

    /**
     * The loop runs until the job is cancelled by a restart, by onCleared or by viewModelScope
     * ending. refreshMetadata launches its own coroutine, so the 9-second delay starts without
     * waiting for the fetch.
     */
    private fun startMetadataPolling() {
        metadataPollerJob?.cancel()
        metadataPollerJob = viewModelScope.launch {
            while (true) {
                refreshMetadata()
                kotlinx.coroutines.delay(9000L) // Check every 9 seconds for updates
            }
        }
    }

    /**
     * Called by the poller, by the listener when playback starts and by syncWithPlayer. A null
     * result from the fetcher leaves all state unchanged.
     */
    fun refreshMetadata() {
        viewModelScope.launch {
            val meta = metadataFetcher.fetchCurrentTrackFromSonicPanel()
            if (meta != null) {
                // Passing the panel cover as forcedCoverUrl lets it override the default logo,
                // subject to the placeholder check.
                updateTrack(meta.artist, meta.title, meta.coverUrl)
                if (meta.playedHistory.isNotEmpty()) {
                    updateTrackHistoryFromPanel(meta.playedHistory)
                }
            }
        }
    }

    /**
     * Merges the panel's play history into songHistory. Station entries are skipped, new songs are
     * appended after existing entries and a cover lookup runs for each new song.
     */
    private fun updateTrackHistoryFromPanel(playedHistory: List<Pair<String, String>>) {
        val currentList = _songHistory.value.toMutableList()
        var listChanged = false

        for (pair in playedHistory) {
            val artist = pair.first.trim()
            var title = pair.second

            // Strip "(áudio oficial)" or "(vídeo oficial)"
            title = title.replace(Regex("(?i)\\s*[\\(\\[]\\s*[áa]udio\\s+oficial\\s*[\\)\\]]"), "")
            title = title.replace(Regex("(?i)\\s*[\\(\\[]\\s*v[íi]deo\\s+oficial\\s*[\\)\\]]"), "")
            title = title.trim()

            // Entries whose artist contains the station word, or whose title contains the live
            // label, are dropped as station announcements.
            if (!artist.contains("Zefira", ignoreCase = true) &&
                !title.contains("Em Direto", ignoreCase = true)
            ) {
                if (artist.isNotEmpty() && title.isNotEmpty()) {
                    // This duplicate check ignores case, unlike the top-entry check in
                    // updateTrack.
                    val isDuplicate = currentList.any { item ->
                        item.artist.equals(artist, ignoreCase = true) && item.title.equals(title, ignoreCase = true)
                    }
                    if (!isDuplicate) {
                        val newItem = TrackHistoryItem(artist, title, "https://radio.zefira.example/logo/logo.jpg")
                        // Appending keeps the entries from updateTrack, newest first, at the top.
                        // New panel songs start with the default logo.
                        currentList.add(newItem)
                        listChanged = true

                        // Fetch art for this history item
                        viewModelScope.launch {
                            // Each lookup runs independently and matches its result by exact
                            // artist and title against whatever history exists when it finishes.
                            // An item already cut by the cap gets nothing.
                            val itunesCover = metadataFetcher.fetchAlbumArtFromItunes(artist, title)
                            if (itunesCover != null) {
                                val updatedHistory = _songHistory.value.map {
                                    if (it.artist == artist && it.title == title) {
                                        it.copy(coverUrl = itunesCover)
                                    } else {
                                        it
                                    }
                                }
                                _songHistory.value = updatedHistory
                            }
                        }
                    }
                }
            }
        }

        if (listChanged) {
            // The key joins lowercased artist and title with a separator to remove any remaining
            // duplicates. take(10) then trims from the end, so 8 existing plus 5 new entries keeps
            // the first 10.
            _songHistory.value = currentList.distinctBy { "${it.artist.lowercase(Locale.ROOT)}|||${it.title.lowercase(Locale.ROOT)}" }.take(10)
        }
    }

    /**
     * Starts the service on every toggle so it keeps running independently of the binding. Nothing
     * happens while no player is bound.
     */
    fun togglePlayPause() {
        // Start service first to make sure it stays alive
        val intent = Intent(context, RadioService::class.java)
        try {
            context.startService(intent)
        } catch (e: Exception) {
            android.util.Log.e("RadioViewModel", "Failed to start service", e)
        }

        val player = boundPlayer
        if (player != null) {
            if (player.isPlaying) {
                player.pause()
            } else {
                val service = radioService
                if (service != null) {
                    // With the service bound, play always goes through reconnectStream, labelled
                    // with the reason string, instead of resuming the player directly.
                    service.reconnectStream("user action play")
                } else {
                    // prepare is needed only from STATE_IDLE. Other states can go straight to
                    // play.
                    if (player.playbackState == Player.STATE_IDLE) {
                        player.prepare()
                    }
                    player.play()
                }
            }
        }
    }

    /**
     * With no bound player this returns before changing any state, so the mute flag never
     * disagrees with the player.
     */
    fun toggleMute() {
        val player = boundPlayer ?: return
        val newMuteState = !_isMuted.value
        _isMuted.value = newMuteState
        
        if (newMuteState) {
            preMuteVolume = _volume.value
            _volume.value = 0.0f
            player.volume = 0.0f
        } else {
            // A saved volume of 0.05 or less would sound muted, so 0.8 is used instead. For
            // example, muting at 0.03 and unmuting gives 0.8.
            val targetVol = if (preMuteVolume > 0.05f) preMuteVolume else 0.8f
            _volume.value = targetVol
            player.volume = targetVol
        }
    }

    /**
     * The value is clamped to 0..1, so 1.4 becomes 1.0. State is updated even without a bound
     * player, unlike toggleMute. A volume of 0 also sets the mute flag, and a later unmute
     * restores preMuteVolume.
     */
    fun setVolume(vol: Float) {
        val safeVol = vol.coerceIn(0f, 1f)
        _volume.value = safeVol
        _isMuted.value = safeVol == 0f
        
        val player = boundPlayer ?: return
        player.volume = safeVol
    }

    // Sleep Timer management
    fun setSleepTimer(minutes: Int) {
        timerJob?.cancel()
        _timerRemaining.value = minutes * 60L
        
        timerJob = viewModelScope.launch {
            while (_timerRemaining.value > 0) {
                kotlinx.coroutines.delay(1000L)
                _timerRemaining.value -= 1L
                
                if (_timerRemaining.value == 0L) {
                    // Stop player
                    stopPlaybackDueToTimer()
                    break
                }
            }
        }
    }

    /**
     * Setting the counter to zero after cancelling hides the countdown, and no notification is
     * shown.
     */
    fun cancelSleepTimer() {
        timerJob?.cancel()
        _timerRemaining.value = 0L
    }

    /**
     * Pauses only if the player is actually playing, but the finished notification is shown in
     * every case.
     */
    private fun stopPlaybackDueToTimer() {
        val player = boundPlayer
        if (player != null && player.isPlaying) {
            player.pause()
        }
        notificationHelper.showTimerFinishedNotification()
    }

    // News feed management
    fun refreshNews(showNotification: Boolean = false) {
        // The loading flag is raised before the fetches start. The four fetches run in parallel on
        // the IO dispatcher and are awaited in order.
        viewModelScope.launch {
            _isNewsLoading.value = true
            val aveiroList1 = async(Dispatchers.IO) { fetchAveiroNews1("https://www.noticiasdeaveiro.pt/feed/") }
            val aveiroList2 = async(Dispatchers.IO) { fetchAveiroNews2("https://www.cm-aveiro.pt/pages/321.rss") }
            
            val mundoList1 = async(Dispatchers.IO) { fetchMundoNews1("https://www.rtp.pt/noticias/rss/mundo") }
            val mundoList2 = async(Dispatchers.IO) { fetchMundoNews2("https://www.noticiasaominuto.com/rss/ultima-hora") }
            
            val aveiroL1 = aveiroList1.await()
            val aveiroL2 = aveiroList2.await()
            val mundoL1 = mundoList1.await()
            val mundoL2 = mundoList2.await()
            
            // Interleave Aveiro sources
            val aveiroInterleaved = mutableListOf<NewsItem>()
            // Each pair of sources is interleaved item by item, and the longer list's extra items
            // follow. For example, [a1, a2, a3] and [b1] give a1, b1, a2, a3.
            val maxAveiro = maxOf(aveiroL1.size, aveiroL2.size)
            for (i in 0 until maxAveiro) {
                if (i < aveiroL1.size) aveiroInterleaved.add(aveiroL1[i])
                if (i < aveiroL2.size) aveiroInterleaved.add(aveiroL2[i])
            }
            
            // Interleave Mundo sources
            val mundoInterleaved = mutableListOf<NewsItem>()
            val maxMundo = maxOf(mundoL1.size, mundoL2.size)
            for (i in 0 until maxMundo) {
                if (i < mundoL1.size) mundoInterleaved.add(mundoL1[i])
                if (i < mundoL2.size) mundoInterleaved.add(mundoL2[i])
            }
            
            // Combine them: Aveiro first, then general news
            val combined = aveiroInterleaved + mundoInterleaved
            
            // An empty combined result falls back to the parser's mock items, so the list is never
            // left empty after a refresh.
            if (combined.isNotEmpty()) {
                _newsList.value = combined
                if (showNotification) {
                    // The notification uses the first item tagged with the local source, or the
                    // first item overall if none has that tag.
                    val firstAveiro = combined.firstOrNull { it.source == "Aveiro" } ?: combined.first()
                    notificationHelper.showNewsNotification(
                        firstAveiro.title,
                        firstAveiro.description,
                        firstAveiro.link
                    )
                }
            } else {
                // Fallback to mock
                _newsList.value = newsParser.getMockNews()
            }
            // Cleared only after the list has been replaced, so observers never see loading
            // finished with the old list.
            _isNewsLoading.value = false
        }
    }

    fun triggerTestPushNotification() {
        val currentNews = _newsList.value
        if (currentNews.isNotEmpty()) {
            // Picks a random loaded item. With no news loaded, a fixed message is sent instead.
            val randomNews = currentNews.random()
            notificationHelper.showNewsNotification(
                randomNews.title,
                randomNews.description,
                randomNews.link
            )
        } else {
            notificationHelper.showNewsNotification(
                "Visite Aveiro e delicie-se com Ovos Moles tradicionais!",
                "Prato indispensável na gastronomia tradicional portuguesa. Descubra as barricas decoradas e a história.",
                "https://radio.zefira.example/"
            )
        }
    }

    // Feedback submission
    fun submitFeedback(
        name: String,
        email: String,
        subject: String,
        message: String,
        onSuccess: () -> Unit
    ) {
        // The entity is built from the raw strings with no checks here. viewModelScope runs on the
        // main dispatcher, so onSuccess may update the UI directly.
        viewModelScope.launch {
            try {
                feedbackDao.insertFeedback(
                    com.example.data.FeedbackEntity(
                        name = name,
                        email = email,
                        subject = subject,
                        message = message
                    )
                )
                // Called only once the insert succeeded; a failure is only logged.
                onSuccess()
            } catch (e: Exception) {
                android.util.Log.e("RadioViewModel", "Error saving feedback to database", e)
            }
        }
    }

    /**
     * Cancels the timer, poller and buffering jobs and detaches the listener from the bound
     * player. It then unregisters the receiver and unbinds, each inside its own try, because
     * either call throws if its registration is already gone.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        metadataPollerJob?.cancel()
        bufferingTimeoutJob?.cancel()
        // Removing the listener stops the service's player from calling back into a cleared view
        // model.
        boundPlayer?.removeListener(playerListener)
        try {
            powerSaveReceiver?.let {
                context.unregisterReceiver(it)
            }
        } catch (e: Exception) {
            android.util.Log.e("RadioViewModel", "Failed to unregister powerSaveReceiver", e)
        }
        try {
            context.unbindService(serviceConnection)
        } catch (e: Exception) {
            android.util.Log.e("RadioViewModel", "Failed to unbind service", e)
        }
    }
}
