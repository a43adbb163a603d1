/*
 * Returns newsParser.fetchRssNews results for url, passing the label "Aveiro".
 */
package com.example.ui

import com.example.data.NewsItem

suspend fun RadioViewModel.fetchAveiroNews1(url: String): List<NewsItem> {
    return newsParser.fetchRssNews(url, "Aveiro")
}
