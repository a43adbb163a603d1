/*
 * Runs a single live radio stream in an ExoPlayer and exposes it through a media library session,
 * a browsable item tree and a local binder. onCreate builds the player, its wake and Wi-Fi locks,
 * a state listener, a network callback and a forwarding player that substitutes customMetadata for
 * the stream's own metadata, then starts a background poll. Each poll result goes through
 * updateMetadata, which cleans the strings and resolves and shrinks artwork off the main thread,
 * then on the main thread sets customMetadata and pushes it to the listeners collected by the
 * forwarding player. Stalls, idle or ended states, errors and regained networks all recover
 * through reconnectStream, which rebuilds the media item and plays it again. All coroutines share
 * serviceScope, which onDestroy cancels before releasing the session and player.
 */
package com.example.service

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.example.MainActivity
import com.example.R
import com.example.data.MetadataFetcher
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class RadioService : MediaLibraryService() {
    
    /**
     * Built at the end of onCreate and returned to every controller by onGetSession; it is null
     * again after onDestroy.
     */
    private var mediaSession: MediaLibrarySession? = null
    private val binder = LocalBinder()
    /**
     * The Main dispatcher is the default, so timers and network reactions read and drive the
     * player on the main thread. SupervisorJob keeps one failed child from cancelling the others.
     * Polling and metadata work switch to IO explicitly.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * Pending 12-second stall check. There is at most one, because startBufferingTimeout cancels
     * the previous job before launching a new one.
     */
    private var bufferingTimeoutJob: Job? = null
    /**
     * Pending 6-second recovery. The same single-instance rule applies through startRetryTimer.
     */
    private var retryJob: Job? = null
    /**
     * The endless poll loop. startMetadataPolling cancels any earlier loop before storing a new
     * one.
     */
    private var serviceMetadataPollerJob: Job? = null
    private val metadataFetcher = MetadataFetcher()

    /**
     * Intent actions handled by onStartCommand. Any other action reaches only the base class.
     */
    companion object {
        const val ACTION_PLAY = "com.example.action.PLAY"
        const val ACTION_PAUSE = "com.example.action.PAUSE"
        const val ACTION_STOP = "com.example.action.STOP"
    }
    
    /**
     * Latest cleaned track metadata, or null until the first updateMetadata publishes. The
     * forwarding player, the library callbacks and reconnectStream all prefer it over the
     * defaults. A non-null value is also copied into the player's playlist metadata; setting null
     * leaves the player's value as it was.
     */
    var customMetadata: MediaMetadata? = null
        set(value) {
            field = value
            if (value != null) {
                player?.setPlaylistMetadata(value)
            }
        }

    /**
     * Resource URI for the bundled logo drawable, built from the package name and drawable id, so
     * browsers can show the logo without a network fetch.
     */
    private fun getLogoUri(): Uri {
        return Uri.parse("android.resource://$packageName/${R.drawable.img_logo_ovos_moles_transparent}")
    }

    /**
     * Created in onCreate and held only while the player's playWhenReady is true; see
     * updateWakeLocks.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Kept so onDestroy can unregister the same callback. It is stored only after registration did
     * not throw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Readable through LocalBinder, but only this class replaces it. It becomes null after
     * onTaskRemoved or onDestroy, so every use goes through a null check.
     */
    var player: ExoPlayer? = null
        private set

    /**
     * Returned by onBind for intents that are not media session bindings, giving in-process
     * clients direct access to this service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("RadioService", "onCreate called")

        // USAGE_MEDIA with music content. The true passed to setAudioAttributes below lets
        // ExoPlayer request audio focus and react to focus changes itself.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // WAKE_MODE_NETWORK makes ExoPlayer hold its own wake and Wi-Fi locks during playback,
        // alongside the locks this service manages.
        val exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // Set default metadata for the station
        val mediaMetadata = MediaMetadata.Builder()
            .setTitle("Em Direto")
            .setArtist("Rádio Exemplo")
            .setAlbumTitle("Rádio Exemplo")
            .setAlbumArtist("Rádio Exemplo")
            .setStation("Rádio Exemplo")
            .setSubtitle("Rádio Exemplo")
            .setDescription("Rádio Exemplo - Em Direto")
            .setArtworkUri(getLogoUri())
            .build()

        // The live configuration asks the player to stay 6000 ms behind the live edge.
        // reconnectStream builds an item with the same URI and offset, so the two match only while
        // both are edited together.
        val mediaItem = MediaItem.Builder()
            .setUri("https://stream.radio.example/9330/;")
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(6000)
                    .build()
            )
            .setMediaMetadata(mediaMetadata)
            .build()

        // Preparing without play starts loading the stream while playWhenReady stays false, so
        // nothing is heard until a play request arrives.
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        player = exoPlayer

        // Initialize WakeLock and WifiLock (will be acquired in playback state listener)
        val powerManager = applicationContext.getSystemService(POWER_SERVICE) as? PowerManager
        // Lock creation is skipped if the system service is missing. updateWakeLocks and onDestroy
        // then see null and do nothing.
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RadioExemplo:WakeLock")
        }
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
        if (wifiManager != null) {
            // High-performance mode asks the system to keep Wi-Fi fully active while the lock is
            // held.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RadioExemplo:WifiLock")
        }

        // This listener drives recovery. Buffering arms the stall timer, idle or ended arms a
        // retry, errors arm a retry, and actual playback cancels both. Every path ends in
        // updateWakeLocks, so the locks follow playWhenReady.
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Audible playback means any pending stall check or retry is out of date.
                if (isPlaying) {
                    cancelBufferingTimeout()
                    cancelRetryTimer()
                }
                updateWakeLocks()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                updateWakeLocks()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val p = player ?: return
                // With playWhenReady false, the user has paused or stopped, so no automatic
                // recovery runs. Timers are cleared and the locks are released.
                if (!p.playWhenReady) {
                    cancelBufferingTimeout()
                    cancelRetryTimer()
                    updateWakeLocks()
                    return
                }

                // Example: a stall moves the state to BUFFERING and arms the 12-second check. If
                // READY arrives first, the check is cancelled. If the stream drops to IDLE
                // instead, the 6-second retry is armed.
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        startBufferingTimeout()
                    }
                    Player.STATE_READY -> {
                        cancelBufferingTimeout()
                        cancelRetryTimer()
                    }
                    // IDLE and ENDED are treated alike. The single live item has nothing to
                    // advance to, so only a fresh prepare in reconnectStream brings it back.
                    Player.STATE_IDLE -> {
                        cancelBufferingTimeout()
                        startRetryTimer()
                    }
                    Player.STATE_ENDED -> {
                        cancelBufferingTimeout()
                        startRetryTimer()
                    }
                }
                updateWakeLocks()
            }

            // An error also leaves the player in IDLE, so onPlaybackStateChanged may arm the retry
            // as well. startRetryTimer cancels the earlier job, which leaves one pending retry.
            override fun onPlayerError(error: PlaybackException) {
                Log.e("RadioService", "ExoPlayer error in service: ${error.errorCodeName}", error)
                cancelBufferingTimeout()
                val p = player ?: return
                if (p.playWhenReady) {
                    startRetryTimer()
                }
                updateWakeLocks()
            }
        })

        // Registered after the listener, so a regained network can trigger reconnectStream on a
        // fully set-up player.
        registerNetworkCallback()

        // Session Activity to open MainActivity when clicking the notification
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity if it is already on top, rather than stacking a new
            // copy when the notification is tapped.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Recent Android versions require a mutability flag on a PendingIntent. Request code 0
        // with FLAG_UPDATE_CURRENT keeps a single shared intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Wrap player to report our dynamic MediaMetadata and report listeners properly
        val forwardingPlayer = object : ForwardingPlayer(player!!) {
            // Every listener added through this wrapper, including the session's own, is also
            // recorded in sessionListeners. This lets notifyListenersOfMetadataChange report
            // customMetadata changes, which the wrapped ExoPlayer never reports itself.
            override fun addListener(listener: Player.Listener) {
                super.addListener(listener)
                sessionListeners.add(listener)
            }

            override fun removeListener(listener: Player.Listener) {
                super.removeListener(listener)
                sessionListeners.remove(listener)
            }

            // Session reads go through these getters. Once customMetadata is set, the notification
            // and controllers show the cleaned track instead of the stream's own tags.
            override fun getMediaMetadata(): MediaMetadata {
                return customMetadata ?: super.getMediaMetadata()
            }

            override fun getPlaylistMetadata(): MediaMetadata {
                return customMetadata ?: super.getPlaylistMetadata()
            }

            // Rebuilds the current item with customMetadata, so controllers that read metadata
            // from the item see the same values. With no current item, the result stays null.
            override fun getCurrentMediaItem(): MediaItem? {
                val current = super.getCurrentMediaItem() ?: return null
                val meta = customMetadata ?: return current
                return current.buildUpon().setMediaMetadata(meta).build()
            }

            // Each play request arriving through the session reloads the stream from a fresh item
            // instead of resuming the existing one. reconnectStream calls play on the raw
            // ExoPlayer, not on this wrapper, so there is no recursion.
            override fun play() {
                reconnectStream("media session forwarding player play")
            }
        }

        // Create MediaLibrarySession to support media browsing
        val librarySessionCallback = object : MediaLibrarySession.Callback {
            // The single root node has the id "root", which onGetChildren expands. The incoming
            // params are echoed back in the result.
            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: MediaLibraryService.LibraryParams?
            ): ListenableFuture<LibraryResult<MediaItem>> {
                val rootItem = MediaItem.Builder()
                    .setMediaId("root")
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                            .setIsPlayable(false)
                            .setTitle("Rádio Exemplo")
                            .setArtworkUri(getLogoUri())
                            .build()
                    )
                    .build()
                return Futures.immediateFuture(
                    LibraryResult.ofItem(rootItem, params)
                )
            }

            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: MediaLibraryService.LibraryParams?
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // Any parentId other than the three handled below leaves this list empty, so
                // unknown folders return an empty result. The whole list goes back in one result,
                // whatever page and pageSize ask for.
                val items = mutableListOf<MediaItem>()
                when (parentId) {
                    "root" -> {
                        // customMetadata is read once into a local, so the checks and copies below
                        // all use one value.
                        val currentMeta = customMetadata
                        val title = currentMeta?.title?.toString() ?: "Sintonizar Rádio"
                        val artist = currentMeta?.artist?.toString() ?: "Ao Vivo - Aveiro"
                        val artworkUri = currentMeta?.artworkUri ?: getLogoUri()

                        // With a current track, the browser entry carries its full metadata,
                        // marked playable. Without one, currentMeta is null, so the title, artist
                        // and artwork computed above are always their fallbacks.
                        val streamMetadata = if (currentMeta != null) {
                            currentMeta.buildUpon()
                                .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                .setIsPlayable(true)
                                .build()
                        } else {
                            MediaMetadata.Builder()
                                .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                .setIsPlayable(true)
                                .setTitle(title)
                                .setArtist(artist)
                                .setAlbumTitle("Rádio Exemplo")
                                .setArtworkUri(artworkUri)
                                .build()
                        }

                        // "live_stream" is the id that onGetItem recognizes as the playable entry.
                        val streamItem = MediaItem.Builder()
                            .setMediaId("live_stream")
                            .setUri("https://stream.radio.example/9330/;")
                            .setMediaMetadata(streamMetadata)
                            .build()
                        items.add(streamItem)

                        // Both folders are marked not playable. Their contents come from the
                        // matching branches of this when, keyed by media id.
                        val linksFolder = MediaItem.Builder()
                            .setMediaId("links_folder")
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                                    .setIsPlayable(false)
                                    .setTitle("Ligações e Redes")
                                    .setSubtitle("Visite o nosso site e redes")
                                    .setArtworkUri(getLogoUri())
                                    .build()
                            )
                            .build()
                        items.add(linksFolder)

                        val newsFolder = MediaItem.Builder()
                            .setMediaId("news_folder")
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                                    .setIsPlayable(false)
                                    .setTitle("Notícias de Aveiro")
                                    .setSubtitle("Fique informado")
                                    .setArtworkUri(getLogoUri())
                                    .build()
                            )
                            .build()
                        items.add(newsFolder)
                    }
                    "links_folder" -> {
                        // Informational entries with no URI, marked not playable.
                        items.add(
                            MediaItem.Builder()
                                .setMediaId("link_website")
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                        .setIsPlayable(false)
                                        .setTitle("Website Oficial")
                                        .setSubtitle("radio.example")
                                        .setArtworkUri(getLogoUri())
                                        .build()
                                )
                                .build()
                        )
                        items.add(
                            MediaItem.Builder()
                                .setMediaId("link_facebook")
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                        .setIsPlayable(false)
                                        .setTitle("Facebook Oficial")
                                        .setSubtitle("Rádio Exemplo no Facebook")
                                        .setArtworkUri(getLogoUri())
                                        .build()
                                )
                                .build()
                        )
                        items.add(
                            MediaItem.Builder()
                                .setMediaId("link_instagram")
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                        .setIsPlayable(false)
                                        .setTitle("Instagram Oficial")
                                        .setSubtitle("@radioexemplo")
                                        .setArtworkUri(getLogoUri())
                                        .build()
                                )
                                .build()
                        )
                        items.add(
                            MediaItem.Builder()
                                .setMediaId("link_email")
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                        .setIsPlayable(false)
                                        .setTitle("E-mail Equipa")
                                        .setSubtitle("radio@radio.example")
                                        .setArtworkUri(getLogoUri())
                                        .build()
                                )
                                .build()
                        )
                    }
                    "news_folder" -> {
                        // Fixed text entries; nothing is fetched for them.
                        items.add(
                            MediaItem.Builder()
                                .setMediaId("news_item_1")
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                        .setIsPlayable(false)
                                        .setTitle("Rádio Exemplo de Aveiro")
                                        .setSubtitle("Sintonize de Aveiro para o mundo inteiro!")
                                        .setArtworkUri(getLogoUri())
                                        .build()
                                )
                                .build()
                        )
                        items.add(
                            MediaItem.Builder()
                                .setMediaId("news_item_2")
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                        .setIsPlayable(false)
                                        .setTitle("Novidades na Grelha")
                                        .setSubtitle("Consulte o site para a programação completa.")
                                        .setArtworkUri(getLogoUri())
                                        .build()
                                )
                                .build()
                        )
                    }
                }
                return Futures.immediateFuture(
                    LibraryResult.ofItemList(ImmutableList.copyOf(items), params)
                )
            }

            // Resolves one item by id. "live_stream" mirrors the browser entry from onGetChildren.
            // Any other id gets a generic non-playable item carrying that id, so a lookup always
            // returns an item.
            override fun onGetItem(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                mediaId: String
            ): ListenableFuture<LibraryResult<MediaItem>> {
                val currentMeta = customMetadata
                val title = currentMeta?.title?.toString() ?: "Em Direto"
                val artist = currentMeta?.artist?.toString() ?: "Rádio Exemplo"
                val artworkUri = currentMeta?.artworkUri ?: getLogoUri()

                // Same metadata choice as the root listing, but the fallback title and artist here
                // differ from the ones used there.
                val item = if (mediaId == "live_stream") {
                    val streamMetadata = if (currentMeta != null) {
                        currentMeta.buildUpon()
                            .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                            .setIsPlayable(true)
                            .build()
                    } else {
                        MediaMetadata.Builder()
                            .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                            .setIsPlayable(true)
                            .setTitle(title)
                            .setArtist(artist)
                            .setAlbumTitle("Rádio Exemplo")
                            .setArtworkUri(artworkUri)
                            .build()
                    }
                    MediaItem.Builder()
                        .setMediaId("live_stream")
                        .setUri("https://stream.radio.example/9330/;")
                        .setMediaMetadata(streamMetadata)
                        .build()
                } else {
                    MediaItem.Builder()
                        .setMediaId(mediaId)
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
                                .setIsPlayable(false)
                                .setTitle("Rádio Exemplo")
                                .setArtworkUri(getLogoUri())
                                .build()
                        )
                        .build()
                }
                
                // Params are passed as null here, unlike in the root and children results.
                return Futures.immediateFuture(
                    LibraryResult.ofItem(item, null)
                )
            }
        }

        // The session wraps forwardingPlayer, not the ExoPlayer, so every controller call passes
        // through the overrides above.
        mediaSession = MediaLibrarySession.Builder(this, forwardingPlayer, librarySessionCallback)
            .setSessionActivity(pendingIntent)
            .build()

        // Start polling Sonic Panel for metadata in the background
        startMetadataPolling()
    }

    /**
     * The same session goes to every controller. It is null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaSession
    }

    /**
     * Media session bindings, including the older browser action, go to the base class so
     * controllers can connect. Any other bind, including one with a null intent, gets the
     * LocalBinder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        val action = intent?.action
        Log.d("RadioService", "onBind called with action: ${intent?.action}")
        if (action == MediaSessionService.SERVICE_INTERFACE || 
            action == MediaLibraryService.SERVICE_INTERFACE || 
            action == "android.media.browse.MediaBrowserService") {
            return super.onBind(intent)
        }
        return binder
    }

    /**
     * ACTION_PLAY reloads the stream the same way a controller's play does. PAUSE only pauses.
     * STOP pauses and then asks the service to stop. The return value is left to the base class.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d("RadioService", "onStartCommand action: ${intent?.action}")
        when (action) {
            ACTION_PLAY -> reconnectStream("start command action play")
            ACTION_PAUSE -> {
                player?.pause()
            }
            ACTION_STOP -> {
                player?.pause()
                stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * When the app's task is removed, the player is released and nulled before stopping. Later
     * timers and callbacks that check player then return early.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d("RadioService", "onTaskRemoved called - stopping service")
        player?.release()
        player = null
        stopSelf()
    }

    /**
     * Order matters here. Cancelling serviceScope first stops timers, network reactions and
     * metadata updates from touching the player while it is torn down. The session is released
     * before the player it wraps.
     */
    override fun onDestroy() {
        Log.d("RadioService", "onDestroy called")

        // Cancel all coroutines first
        try {
            serviceScope.cancel()
        } catch (e: Exception) {
            Log.e("RadioService", "Error canceling serviceScope", e)
        }

        // Unregister network callback
        try {
            // Only the callback stored by a successful registration is unregistered.
            networkCallback?.let {
                connectivityManager?.unregisterNetworkCallback(it)
            }
        } catch (e: Exception) {
            Log.e("RadioService", "Failed to unregister networkCallback in onDestroy", e)
        }

        // Release WifiLock and WakeLock
        try {
            // Each lock is released only if held, since releasing an unheld counted lock throws.
            // Separate try blocks keep one failure from skipping the rest of the teardown.
            wifiLock?.let {
                if (it.isHeld) {
                    it.release()
                    Log.d("RadioService", "WifiLock released in onDestroy")
                }
            }
        } catch (e: Exception) {
            Log.e("RadioService", "Error releasing WifiLock in onDestroy", e)
        }
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                    Log.d("RadioService", "WakeLock released in onDestroy")
                }
            }
        } catch (e: Exception) {
            Log.e("RadioService", "Error releasing WakeLock in onDestroy", e)
        }

        // Cancel timers
        cancelBufferingTimeout()
        // serviceScope is already cancelled at this point, so these calls mainly clear the job
        // fields.
        cancelRetryTimer()

        // Release MediaSession and Player last at the end
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null

        super.onDestroy()
    }

    /**
     * The single recovery path, used by session play requests, ACTION_PLAY, the stall and retry
     * timers and the network callback. It replaces the current item with a freshly built live
     * item, then prepares and plays it. The item carries customMetadata when known, so it shows
     * the current track rather than the defaults. Without a player it does nothing.
     */
    fun reconnectStream(reason: String) {
        val p = player ?: return
        Log.i("RadioService", "Reconnecting stream because: $reason")
        try {
            val meta = customMetadata ?: MediaMetadata.Builder()
                .setTitle("Em Direto")
                .setArtist("Rádio Exemplo")
                .setAlbumTitle("Rádio Exemplo")
                .setAlbumArtist("Rádio Exemplo")
                .setStation("Rádio Exemplo")
                .setSubtitle("Rádio Exemplo")
                .setDescription("Rádio Exemplo - Em Direto")
                .setArtworkUri(getLogoUri())
                .build()

            val mediaItem = MediaItem.Builder()
                .setUri("https://stream.radio.example/9330/;")
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(6000)
                        .build()
                )
                .setMediaMetadata(meta)
                .build()

            // setMediaItem replaces whatever was loaded, so prepare starts a new load of the
            // stream rather than reusing the old buffer.
            p.setMediaItem(mediaItem)
            p.prepare()
            p.play()
        } catch (e: Exception) {
            Log.e("RadioService", "Error reconnecting stream in service", e)
        }
    }

    /**
     * Each BUFFERING entry restarts the 12-second window. When the window ends, the player is
     * checked again, because it may have started playing, been paused or been released in the
     * meantime. Only a player that still wants to play and is still buffering is reconnected.
     */
    private fun startBufferingTimeout() {
        cancelBufferingTimeout()
        bufferingTimeoutJob = serviceScope.launch {
            delay(12000) // 12 seconds
            val p = player
            if (p != null && p.playWhenReady && p.playbackState == Player.STATE_BUFFERING) {
                Log.w("RadioService", "Buffering timeout reached. Reconnecting...")
                reconnectStream("buffering timeout")
            }
        }
    }

    /**
     * When no job is pending, this only clears the already-null field.
     */
    private fun cancelBufferingTimeout() {
        bufferingTimeoutJob?.cancel()
        bufferingTimeoutJob = null
    }

    /**
     * Fires once after 6 seconds. Repetition comes from the listener: if the reconnect fails, the
     * resulting error or IDLE state arms this timer again. That gives a retry about every 6
     * seconds while playWhenReady stays true.
     */
    private fun startRetryTimer() {
        cancelRetryTimer()
        retryJob = serviceScope.launch {
            delay(6000) // 6 seconds periodic retry
            val p = player
            // ENDED counts alongside IDLE, because a stream that closes cleanly ends up in ENDED
            // instead.
            if (p != null && p.playWhenReady && (p.playbackState == Player.STATE_IDLE || p.playbackState == Player.STATE_ENDED)) {
                Log.i("RadioService", "Retry timer fired - preparing stream")
                reconnectStream("periodic background retry")
            }
        }
    }

    private fun cancelRetryTimer() {
        retryJob?.cancel()
        retryJob = null
    }

    /**
     * Listens for any network with internet capability. A null ConnectivityManager means nothing
     * is registered.
     */
    private fun registerNetworkCallback() {
        connectivityManager = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i("RadioService", "Network recovery callback received")
                // onAvailable runs on a connectivity thread, so the work is moved onto
                // serviceScope to read the player on the main thread.
                serviceScope.launch {
                    val p = player ?: return@launch
                    // Example: the user pressed play while offline, so playWhenReady is true and
                    // the player sits in IDLE after an error. When a network appears, a player
                    // that is still silent after 1.5 seconds is reconnected. A player that is
                    // already READY is left alone.
                    if (p.playWhenReady && p.playbackState != Player.STATE_READY && !p.isPlaying) {
                        // Wait briefly before reconnecting
                        delay(1500)
                        // Make sure we are still not playing before reconnecting
                        if (p.playWhenReady && !p.isPlaying) {
                            reconnectStream("network recovered directly in service")
                        }
                    }
                }
            }

            // A loss is only logged. The player's own error and the retry timer handle the drop.
            override fun onLost(network: Network) {
                Log.w("RadioService", "Network connection lost in service context")
            }
        }

        // The callback is stored only if registration does not throw, so onDestroy never
        // unregisters one that was never registered.
        try {
            connectivityManager?.registerNetworkCallback(networkRequest, callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.e("RadioService", "Failed to register network callback in service", e)
        }
    }

    /**
     * Locks follow playWhenReady, not isPlaying. They stay held through buffering, retries and
     * reconnects while the user wants audio, and are dropped once playback is paused or stopped.
     * The isHeld checks keep acquire and release paired, since both lock types count references by
     * default. This runs after every listener event.
     */
    private fun updateWakeLocks() {
        val p = player ?: return
        val shouldLock = p.playWhenReady

        if (shouldLock) {
            try {
                wifiLock?.let {
                    if (!it.isHeld) {
                        it.acquire()
                        Log.d("RadioService", "WifiLock acquired (playWhenReady is true)")
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioService", "Failed to acquire WifiLock", e)
            }
            try {
                wakeLock?.let {
                    // The timeout is 12 * 60 * 60 * 1000 = 43,200,000 ms. The system releases the
                    // lock by itself if it is not released here first.
                    if (!it.isHeld) {
                        // Acquire for up to 12 hours
                        it.acquire(12 * 60 * 60 * 1000L)
                        Log.d("RadioService", "WakeLock acquired (playWhenReady is true)")
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioService", "Failed to acquire WakeLock", e)
            }
        } else {
            try {
                wifiLock?.let {
                    if (it.isHeld) {
                        it.release()
                        Log.d("RadioService", "WifiLock released (playWhenReady is false)")
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioService", "Failed to release WifiLock", e)
            }
            try {
                wakeLock?.let {
                    if (it.isHeld) {
                        it.release()
                        Log.d("RadioService", "WakeLock released (playWhenReady is false)")
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioService", "Failed to release WakeLock", e)
            }
        }
    }

    /**
     * The last cleaned artist and title accepted by updateMetadata. They are used to skip repeats
     * and to drop updates overtaken by a newer track.
     */
    private var lastArtist: String = ""
    private var lastTitle: String = ""

    /**
     * Runs on IO until serviceScope is cancelled, with delay as the cancellation point. The
     * 9-second wait follows each attempt, so the period is fetch time plus 9 seconds. A null
     * result or an exception leaves the metadata unchanged and the loop goes on. updateMetadata
     * launches its own coroutine, so slow artwork never delays the next poll.
     */
    private fun startMetadataPolling() {
        serviceMetadataPollerJob?.cancel()
        serviceMetadataPollerJob = serviceScope.launch(Dispatchers.IO) {
            while(true) {
                try {
                    val remoteMetadata = metadataFetcher.fetchCurrentTrackFromSonicPanel()
                    if (remoteMetadata != null) {
                        updateMetadata(remoteMetadata.artist, remoteMetadata.title, remoteMetadata.coverUrl)
                    }
                } catch (e: Exception) {
                    Log.e("RadioService", "Error in service metadata poll", e)
                }
                delay(9000)
            }
        }
    }

    /**
     * Filled by the forwarding player's addListener and removeListener. Copy-on-write lets
     * listeners be added or removed while notifyListenersOfMetadataChange iterates, without a
     * ConcurrentModificationException. The list is created with the instance, so it exists before
     * onCreate uses it.
     */
    private val sessionListeners = CopyOnWriteArrayList<Player.Listener>()

    /**
     * Returns small JPEG bytes to embed as artwork data, or null on any failure. A data URI is
     * decoded inline from the text after its comma. Anything else is fetched with a blocking HTTP
     * call, so this must run off the main thread, as it does from updateMetadata's IO coroutine.
     * Both paths downscale and compress the same way.
     */
    private fun downloadArtworkBytes(url: String): ByteArray? {
        if (url.startsWith("data:")) {
            try {
                val parts = url.split(",")
                // Without a comma there is no payload, and the method returns null.
                if (parts.size > 1) {
                    val base64 = parts[1]
                    val decodedBytes = Base64.decode(base64, Base64.DEFAULT)
                    var bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size) ?: return null
                    
                    // Scale down cover art if it is too large
                    if (bitmap.width > 128 || bitmap.height > 128) {
                        // Scaling keeps the aspect ratio and puts the longer side at 128. For
                        // example, 400×200 has ratio 2.0 and becomes 128×64; 200×400 has ratio 0.5
                        // and becomes 64×128; a square takes the else branch and becomes 128×128.
                        // Images already within 128 on both sides are kept as they are.
                        val aspectRatio = bitmap.width.toFloat() / bitmap.height
                        val targetSize = 128
                        val (w, h) = if (aspectRatio > 1f) {
                            Pair(targetSize, (targetSize / aspectRatio).toInt())
                        } else {
                            Pair((targetSize * aspectRatio).toInt(), targetSize)
                        }
                        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
                    }
                    
                    val bos = ByteArrayOutputStream()
                    // JPEG at quality 75 keeps the embedded artwork bytes small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos)
                    return bos.toByteArray()
                }
                return null
            } catch (e: Exception) {
                Log.e("RadioService", "Error decoding base64 artwork bytes", e)
                return null
            }
        }
            
        // A new client is made per call, and use closes the response. A non-2xx status, a missing
        // body or undecodable bytes all return null.
        val client = OkHttpClient()
        try {
            val request = Request.Builder()
                .url(url)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val imageBytes = response.body?.bytes() ?: return null
                var bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
                
                // Scale down cover art
                if (bitmap.width > 128 || bitmap.height > 128) {
                    val aspectRatio = bitmap.width.toFloat() / bitmap.height
                    val targetSize = 128
                    val (w, h) = if (aspectRatio > 1f) {
                        Pair(targetSize, (targetSize / aspectRatio).toInt())
                    } else {
                        Pair((targetSize * aspectRatio).toInt(), targetSize)
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
                }
                
                val bos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos)
                return bos.toByteArray()
            }
        } catch (e: Exception) {
            Log.e("RadioService", "Error downloading artwork bytes", e)
        }
        return null
    }

    /**
     * Turns a drawable resource into JPEG bytes. A bitmap drawable is used directly. Any other
     * drawable is drawn into a new ARGB bitmap at its intrinsic size, or 128 on a side it reports
     * no size for. Returns null if the resource cannot be loaded or drawn.
     */
    private fun getResourceBytes(resId: Int): ByteArray? {
        try {
            val drawable = ContextCompat.getDrawable(this, resId) ?: return null
            val bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: 128
                val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: 128
                val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(b)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                b
            }
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos)
            return bos.toByteArray()
        } catch (e: Exception) {
            Log.e("RadioService", "Error converting resource to bytes", e)
            return null
        }
    }

    /**
     * Cleans the raw artist and title, skips the update if the result matches the last one,
     * resolves artwork, builds new metadata and publishes it on the main thread. The work runs on
     * IO because the artwork lookup and download block. Each call launches independently, so calls
     * can overlap.
     */
    fun updateMetadata(artist: String, title: String, forcedCoverUrl: String? = null) {
        serviceScope.launch(Dispatchers.IO) {
            // Cleanup station names from string parts
            val stationNames = listOf(
                "Em Direto Rádio Exemplo",
                "Rádio Exemplo - Em Direto",
                "Rádio Exemplo Em Direto",
                "Rádio Exemplo - Em Directo",
                "Rádio Exemplo Em Directo",
                "Exemplo Rádio - Em Direto",
                "Em Direto",
                "Em Directo",
                "Rádio Exemplo",
                "Exemplo Rádio",
                "Exemplo",
                "O melhor de Aveiro",
                "O melhor d'Aveiro"
            )
            
            // Station names are listed longest first, before the shorter names they contain. For
            // example, a whole "Rádio Exemplo" is cleared before the bare "Exemplo" entry could
            // reduce it to a leftover "Rádio".
            var cleanArtist = artist.trim()
            var cleanTitle = title.trim()
            
            for (station in stationNames) {
                // 1. If artist is entirely the station name, clear it
                if (cleanArtist.equals(station, ignoreCase = true)) {
                    cleanArtist = ""
                } else {
                    // 2. Otherwise strip the station name (with any adjoining " - ") from it
                    cleanArtist = cleanArtist.replace(Regex("(?i)\\s*-\\s*" + Regex.escape(station)), "")
                    // The leading-dash pass turns "Song - Rádio Exemplo" into "Song", and the
                    // trailing-dash pass turns "Rádio Exemplo - Song" into "Song". Regex.escape
                    // makes the name match literally, and (?i) ignores case.
                    cleanArtist = cleanArtist.replace(Regex("(?i)" + Regex.escape(station) + "\\s*-\\s*"), "")
                    cleanArtist = cleanArtist.replace(Regex("(?i)" + Regex.escape(station)), "").trim()
                }
                
                // Same for title
                if (cleanTitle.equals(station, ignoreCase = true)) {
                    // The title gets the same exact-match and three-pass treatment for each
                    // station name.
                    cleanTitle = ""
                } else {
                    cleanTitle = cleanTitle.replace(Regex("(?i)\\s*-\\s*" + Regex.escape(station)), "")
                    cleanTitle = cleanTitle.replace(Regex("(?i)" + Regex.escape(station) + "\\s*-\\s*"), "")
                    cleanTitle = cleanTitle.replace(Regex("(?i)" + Regex.escape(station)), "").trim()
                }
            }
            
            // Fallbacks after cleanup: if both fields are empty, the station defaults fill them.
            // If only one is empty, it is refilled by splitting the other at its first " - ".
            // Example: artist "" and title "Artist - Song" become "Artist" and "Song". A lone
            // title "Song" keeps its text and gets the station name as artist.
            if (cleanArtist.isEmpty() && cleanTitle.isEmpty()) {
                cleanArtist = "Rádio Exemplo"
                cleanTitle = "Em Direto"
            } else if (cleanArtist.isEmpty()) {
                if (cleanTitle.contains(" - ")) {
                    val parts = cleanTitle.split(" - ", limit = 2)
                    cleanArtist = parts[0].trim()
                    cleanTitle = parts[1].trim()
                } else {
                    cleanArtist = "Rádio Exemplo"
                }
            } else if (cleanTitle.isEmpty()) {
                if (cleanArtist.contains(" - ")) {
                    val parts = cleanArtist.split(" - ", limit = 2)
                    cleanArtist = parts[0].trim()
                    cleanTitle = parts[1].trim()
                } else {
                    cleanTitle = "Em Direto"
                }
            }

            // Cleanup track titles from generic video labels and format
            cleanTitle = cleanTitle.replace(Regex("(?i)\\s*[\\(\\[]\\s*[áa]udio\\s+oficial\\s*[\\)\\]]"), "")
                              
            // Removes bracketed "audio oficial" and "video oficial" labels, with or without
            // accents, in round or square brackets, so "Song (Vídeo Oficial)" becomes "Song". This
            // runs after the fallbacks, so a title made only of such a label ends up empty.
            cleanTitle = cleanTitle.replace(Regex("(?i)\\s*[\\(\\[]\\s*v[íi]deo\\s+oficial\\s*[\\)\\]]"), "")
                              
            cleanTitle = cleanTitle.trim()

            // Do not trigger update if info hasn't changed
            if (cleanArtist == lastArtist && cleanTitle == lastTitle && customMetadata != null) {
                // The customMetadata check makes the very first update publish, whatever the
                // stored strings hold.
                return@launch
            }

            // Recorded before the slow artwork work, so a call that starts later already sees this
            // track as the latest.
            lastArtist = cleanArtist
            lastTitle = cleanTitle

            Log.d("RadioService", "Updating metadata: artist='$cleanArtist', title='$cleanTitle'")

            // Resolve cover art
            var coverUrl: String? = null
            // Cover choice, in order: a supplied http URL without "placeholder" in it; none for
            // the station's default "Em Direto" or "Ao Vivo" pair; otherwise a lookup by artist
            // and title through metadataFetcher, which may return null.
            if (forcedCoverUrl != null && !forcedCoverUrl.contains("placeholder") && forcedCoverUrl.startsWith("http")) {
                coverUrl = forcedCoverUrl
            } else if (cleanArtist == "Rádio Exemplo" && (cleanTitle == "Em Direto" || cleanTitle == "Ao Vivo")) {
                coverUrl = null // will fall back to station logo below
            } else {
                coverUrl = metadataFetcher.fetchAlbumArtFromItunes(cleanArtist, cleanTitle)
            }

            val defaultLogoUrl = "https://radio.example/logo/logo.jpg"
            // Any null cover falls back to the station logo URL, which the next step maps to the
            // local logo.
            val finalArtworkUrl = coverUrl ?: defaultLogoUrl

            // Determine if we should use transparent local logo or fetch remote contents
            val useTransparentLocal = finalArtworkUrl == defaultLogoUrl || finalArtworkUrl.contains("logo_transparente")
            // The default logo URL, or any URL naming the transparent logo, is swapped for the
            // bundled drawable, both as URI and as bytes, so no download happens for it. A remote
            // cover that fails to download still gets the local logo bytes, while its URI keeps
            // pointing at the remote image.
            val artworkUriToUse = if (useTransparentLocal) getLogoUri() else finalArtworkUrl.toUri()
            
            val artworkDataToUse = if (useTransparentLocal) {
                getResourceBytes(R.drawable.img_logo_ovos_moles_transparent)
            } else {
                downloadArtworkBytes(finalArtworkUrl) ?: getResourceBytes(R.drawable.img_logo_ovos_moles_transparent)
            }

            // The artist doubles as subtitle, and the description joins both, as in "Artist -
            // Song". When artwork bytes are present, they are embedded, so controllers can show
            // the cover without loading the URI themselves.
            val meta = MediaMetadata.Builder()
                .setTitle(cleanTitle)
                .setArtist(cleanArtist)
                .setAlbumTitle("Rádio Exemplo")
                .setAlbumArtist("Rádio Exemplo")
                .setStation("Rádio Exemplo")
                .setSubtitle(cleanArtist)
                .setDescription("$cleanArtist - $cleanTitle")
                .setDisplayTitle(cleanTitle)
                .setArtworkUri(artworkUriToUse)
                .also { builder ->
                    if (artworkDataToUse != null) {
                        builder.setArtworkData(artworkDataToUse, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    }
                }
                .build()

            // Player calls must run on the main thread, so the swap happens here. customMetadata
            // is set before the listeners are notified, so any of them reading back through the
            // forwarding player sees the new value. An update whose track is no longer the last
            // seen one (a newer poll overtook its slow artwork) is dropped.
            withContext(Dispatchers.Main) {
                if (cleanArtist != lastArtist || cleanTitle != lastTitle) return@withContext
                customMetadata = meta
                notifyListenersOfMetadataChange(meta)
                player?.setPlaylistMetadata(meta)
                Log.i("RadioService", "Service successfully updated MediaSession metadata: $cleanArtist - $cleanTitle")
            }
        }
    }

    /**
     * Tells each recorded session listener that both media and playlist metadata changed. It then
     * reports a playlist timeline change, so listeners that rebuild from the timeline re-read the
     * current item, which the forwarding player returns with customMetadata. The inner try keeps a
     * timeline failure from hiding the metadata calls already made. The outer try keeps one
     * failing listener from stopping the rest. updateMetadata calls this from the main thread.
     */
    fun notifyListenersOfMetadataChange(meta: MediaMetadata) {
        Log.d("RadioService", "Notifying ${sessionListeners.size} session listeners about metadata change")
        for (listener in sessionListeners) {
            try {
                listener.onMediaMetadataChanged(meta)
                listener.onPlaylistMetadataChanged(meta)
                
                val p = player
                if (p != null) {
                    try {
                        listener.onTimelineChanged(p.currentTimeline, Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED)
                    } catch (e: Exception) {
                        Log.w("RadioService", "Failed to notify listener of timeline change", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioService", "Error notifying listener of custom metadata changes", e)
            }
        }
    }
}
