/*
 * Playback states, where only Error carries data: a message describing the failure.
 */
package com.example.ui

sealed class PlaybackState {
    object Idle : PlaybackState()

    object Loading : PlaybackState()

    object Playing : PlaybackState()

    object Paused : PlaybackState()

    data class Error(val message: String) : PlaybackState()
}
