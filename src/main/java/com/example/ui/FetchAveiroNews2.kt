/*
 * Same as the first Aveiro fetch: newsParser.fetchRssNews with label "Aveiro".
 */
package com.example.ui

import com.example.data.NewsItem

suspend fun RadioViewModel.fetchAveiroNews2(url: String): List<NewsItem> {
    return newsParser.fetchRssNews(url, "Aveiro")
}
