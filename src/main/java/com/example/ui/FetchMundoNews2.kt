/*
 * Same as the first Mundo fetch: newsParser.fetchRssNews with label "Mundo".
 */
package com.example.ui

import com.example.data.NewsItem

suspend fun RadioViewModel.fetchMundoNews2(url: String): List<NewsItem> {
    return newsParser.fetchRssNews(url, "Mundo")
}
