package com.example.ui

// One entry of the "Passou" list of recently played songs
data class TrackHistoryItem(
    val artist: String,
    val title: String,
    val coverUrl: String?
)
