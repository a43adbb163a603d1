package com.example.data

// Data representing a song
data class SonicMetadata(
    val artist: String,
    val title: String,
    val coverUrl: String? = null,
    val playedHistory: List<Pair<String, String>> = emptyList()
)
