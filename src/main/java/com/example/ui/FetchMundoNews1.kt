/*
 * Returns newsParser.fetchRssNews results for url, passing the label "Mundo".
 */
package com.example.ui

import com.example.data.NewsItem

suspend fun RadioViewModel.fetchMundoNews1(url: String): List<NewsItem> {
    return newsParser.fetchRssNews(url, "Mundo")
}
