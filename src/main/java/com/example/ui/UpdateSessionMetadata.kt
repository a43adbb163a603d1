package com.example.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.example.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RadioViewModel.updateSessionMetadata(
    context: Context,
    coverUrl: String?,
    title: String,
    artist: String,
    player: Player,
) {
    try {
        // Missing, default or resource cover URLs fall back to the bundled logo
        val isDefaultLogo = coverUrl.isNullOrEmpty() ||
            coverUrl == "https://media.host.example/logo/logo_transparente.png" ||
            coverUrl == "https://media.host.example/logo/logo.jpg" ||
            coverUrl.startsWith("android.resource")

        val artworkUri = if (isDefaultLogo) {
            Uri.parse("android.resource://" + context.packageName + "/" + R.drawable.img_logo_ovos_moles_transparent)
        } else {
            Uri.parse(coverUrl)
        }

        // Load raw artwork bytes in addition to the artwork URI
        val artworkBytes = withContext(Dispatchers.IO) {
            loadArtworkBytes(
                context = context,
                isDefaultLogo = isDefaultLogo,
                coverUrl = coverUrl,
            )
        }

        // The station name fills album, album artist and station, and the description reads
        // "artist - title".
        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle("Example FM")
            .setAlbumArtist("Example FM")
            .setStation("Example FM")
            .setSubtitle(artist)
            .setDescription("$artist - $title")
            .setDisplayTitle(title)
            .setArtworkUri(artworkUri)
            .apply {
                // Bytes are optional; when loading fails, only the artwork URI is set.
                if (artworkBytes != null) {
                    setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                }
            }
            .build()

        // Push the metadata to the service and notify its listeners
        radioService?.apply {
            customMetadata = mediaMetadata
            notifyListenersOfMetadataChange(mediaMetadata)
        }

        // The player's playlist metadata is updated even when radioService is null.
        player.setPlaylistMetadata(mediaMetadata)
        Log.i("RadioViewModel", "Updated high-definition MediaSession metadata via URI + safe raw bytes: $artist - $title")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Errors other than a cancellation are logged and not rethrown, so callers never see a
        // failed update.
        Log.e("RadioViewModel", "Failed to update MediaSession metadata", e)
    }
}
