package com.example.data

// One article of an RSS feed; source tags the feed group ("Aveiro" or "Mundo")
data class NewsItem(
    val title: String,
    val description: String,
    val link: String,
    val pubDate: String,
    val source: String,
    val imageUrl: String
)
