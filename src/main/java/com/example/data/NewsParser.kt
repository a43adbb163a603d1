/*
 * Downloads an RSS feed over HTTP, reads it with a pull parser and turns each item element into a
 * NewsItem, reformatting its date into Portuguese through formatPubDate. While inside an item,
 * fetchRssNews keeps that item's fields in local variables. START_TAG events fill those fields,
 * and the item's END_TAG emits the NewsItem and clears them for the next one. formatPubDate tries
 * a fixed list of date patterns in order and, if none parses, swaps English day and month
 * abbreviations as plain text. getMockNews returns two fixed items without any network access.
 */
package com.example.data

import android.util.Log
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class NewsParser {
    /**
     * One client per NewsParser instance, reused by every fetchRssNews call.
     */
    private val client = OkHttpClient()

    /**
     * execute() blocks, so the whole fetch and parse runs on Dispatchers.IO. Any exception is
     * logged and the items collected so far are returned, so a failure midway gives a partial list
     * rather than an error.
     */
    suspend fun fetchRssNews(urlStr: String, source: String): List<NewsItem> = withContext(Dispatchers.IO) {
        val newsList = mutableListOf<NewsItem>()
        try {
            val request = Request.Builder()
                .url(urlStr)
                .build()

            val response = client.newCall(request).execute()
            // A missing body returns an empty list at once, before any parsing.
            val xmlString = response.body?.string() ?: return@withContext emptyList()

            val parserFactory = XmlPullParserFactory.newInstance()
            val parser = parserFactory.newPullParser()
            parser.setInput(StringReader(xmlString))

            var eventType = parser.eventType
            var inItem = false
            var title = ""
            var link = ""
            var description = ""
            var pubDate = ""
            var image: String? = null

            // For title, link, description and pubdate, nextText() leaves the parser on that
            // element's END_TAG, so the next() at the bottom of the loop carries on after it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = parser.name

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Tags outside an item, such as the channel's own title and link, are
                        // skipped because inItem is still false.
                        if (tagName.equals("item", ignoreCase = true)) {
                            inItem = true
                        } else if (inItem) {
                            // Lowercasing lets "pubDate" match "pubdate". The description also has
                            // anything shaped like an HTML tag stripped out by regex.
                            when (tagName.lowercase()) {
                                "title" -> title = parser.nextText()
                                "link" -> link = parser.nextText()
                                "description" -> description = parser.nextText().replace("<[^>]*>".toRegex(), "").trim()
                                "pubdate" -> pubDate = parser.nextText()
                                "enclosure", "image" -> {
                                    // Only a url attribute counts. An image element that carries
                                    // its URL as child text leaves image unchanged. A later
                                    // enclosure or image overrides an earlier one in the same
                                    // item.
                                    val urlAttr = parser.getAttributeValue(null, "url")
                                    if (!urlAttr.isNullOrEmpty()) {
                                        image = urlAttr
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (tagName.equals("item", ignoreCase = true)) {
                            // Items without a title are dropped, but the reset below still runs.
                            if (title.isNotEmpty()) {
                                // Items with no image get the station logo.
                                val finalImg = image ?: "https://station.example/logo/logo_transparente.png"
                                newsList.add(
                                    NewsItem(
                                        title = title,
                                        description = description,
                                        link = link,
                                        pubDate = formatPubDate(pubDate),
                                        source = source,
                                        imageUrl = finalImg
                                    )
                                )
                            }
                            // Reset state
                            title = ""
                            link = ""
                            description = ""
                            pubDate = ""
                            // Without this reset, an item lacking an enclosure would reuse the
                            // previous item's picture.
                            image = null
                            inItem = false
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.e("NewsParser", "Error parsing RSS XML from $urlStr", e)
        }
        newsList
    }

    // Helper: Format publication date to Portuguese
    fun formatPubDate(rawDate: String): String {
        // Blank or whitespace-only input returns an empty string without trying any pattern.
        if (rawDate.trim().isEmpty()) return ""
        
        val inputFormats = listOf(
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "EEE, dd MMM yyyy HH:mm"
        )

        val englishToPortugueseMonths = mapOf(
            "Jan" to "Jan", "Feb" to "Fev", "Mar" to "Mar", "Apr" to "Abr",
            "May" to "Mai", "Jun" to "Jun", "Jul" to "Jul", "Aug" to "Ago",
            "Sep" to "Set", "Oct" to "Out", "Nov" to "Nov", "Dec" to "Dez"
        )

        val englishToPortugueseDays = mapOf(
            "Mon" to "Seg", "Tue" to "Ter", "Wed" to "Qua", "Thu" to "Qui",
            "Fri" to "Sex", "Sat" to "Sáb", "Sun" to "Dom"
        )

        // The first pattern that parses wins. Locale.US lets English day and month names parse on
        // any device. For example, "Mon, 02 Jan 2023 10:00:00 +0000" matches the first pattern and
        // is printed in the device's default time zone.
        for (format in inputFormats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.US)
                // A literal 'Z' is the UTC designator: read the time in UTC, not the device's zone.
                if (format.endsWith("'Z'")) sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.parse(rawDate)
                if (date != null) {
                    // Output uses the full Portuguese month name, e.g. "02 de janeiro de 2023,
                    // 10:00" on a device set to UTC.
                    return SimpleDateFormat("dd 'de' MMMM 'de' yyyy, HH:mm", Locale("pt", "PT")).format(date)
                }
            } catch (e: Exception) {
                // Continue trying next format if one fails
            }
        }

        // Fallback: custom clean & translate the string manually if it didn't parse
        var cleaned = rawDate
        // This is a plain substring replacement, days first, then months. For example, "Tue 05 Feb
        // 2024 10:00" matches no pattern because it has no comma after the day, so it becomes "Ter
        // 05 Fev 2024 10:00".
        for ((engDay, ptDay) in englishToPortugueseDays) {
            if (cleaned.contains(engDay)) {
                cleaned = cleaned.replace(engDay, ptDay)
            }
        }
        for ((engMonth, ptMonth) in englishToPortugueseMonths) {
            if (cleaned.contains(engMonth)) {
                cleaned = cleaned.replace(engMonth, ptMonth)
            }
        }
        
        // The string is cut to its first four whitespace-separated tokens, so the example above
        // becomes "Ter 05 Fev 2024".
        val parts = cleaned.split("\\s+".toRegex())
        if (parts.size >= 4) {
            return parts.subList(0, 4).joinToString(" ")
        }
        // With fewer than four tokens, the whole translated string is returned.
        return cleaned
    }

    fun getMockNews(): List<NewsItem> {
        return listOf(
            NewsItem(
                title = "A Rádio Ovos Moles está no ar!",
                description = "Relembre os melhores momentos das rádios piratas de Aveiro. Agora transmitindo 24 horas por dia de Aveiro para o mundo inteiro.",
                link = "https://station.example/",
                pubDate = "Hoje",
                source = "Aveiro",
                imageUrl = "https://station.example/logo/logo_transparente.png"
            ),
            NewsItem(
                title = "Ovos Moles de Aveiro: Um Doce com História",
                description = "Descubra o doce conventual mais famoso de Aveiro. Conheça as origens, ingredientes e onde provar os autênticos ovos moles.",
                link = "https://station.example/",
                pubDate = "Ontem",
                source = "Aveiro",
                imageUrl = "https://station.example/logo/logo_transparente.png"
            )
        )
    }
}
