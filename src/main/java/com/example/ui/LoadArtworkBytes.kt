/*
 * Loads cover artwork through coilImageLoader and turns the resulting drawable into bytes with
 * getDrawableBytes, giving null when the load fails or anything throws.
 */
package com.example.ui

import android.content.Context
import android.util.Log
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.R

suspend fun RadioViewModel.loadArtworkBytes(
    context: Context,
    isDefaultLogo: Boolean,
    coverUrl: String?,
): ByteArray? =
    try {
        // A default logo loads the bundled drawable and ignores coverUrl; allowHardware(false)
        // asks for a software bitmap, whose pixels can be read.
        val request = ImageRequest.Builder(context)
            .data(
                if (isDefaultLogo) R.drawable.img_logo_ovos_moles_transparent else coverUrl
            )
            .allowHardware(false)
            .build()
        val result = coilImageLoader.execute(request)
        // Any non-success result gives null instead of throwing.
        if (result is SuccessResult) {
            getDrawableBytes(context, result.drawable)
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("RadioViewModel", "Error loading artwork bytes for MediaSession", e)
        null
    }
