/*
 * Looks up the station's current track and a cover image by querying a streaming panel over HTTP.
 * fetchCurrentTrackFromSonicPanel first posts to a now-playing endpoint and splits its plain
 * "Artist - Title" text. When that gives a usable track, it gets artwork from
 * fetchAlbumArtFromItunes and then from fetchBase64CoverFromArtPhp. Otherwise it walks a fixed
 * list of JSON endpoints, unwrapping them with extractJsonFromPossibleJsonp and probing several
 * key names for title, artist, cover and history. All calls share one client and one user-agent
 * string, and the result is a SonicMetadata or null.
 */
package com.example.data

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Every call runs blocking OkHttp requests on Dispatchers.IO and reports failure as null rather
 * than throwing; fetchCurrentTrackFromSonicPanel passes a cancellation on.
 */
class MetadataFetcher {
    /**
     * A single client instance serves every request in this class, so its connection pool and
     * dispatcher are shared across all calls.
     */
    private val client = OkHttpClient()
    /**
     * Sent as the User-Agent header on every request built below, including the iTunes search.
     */
    private val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.69 Safari/537.36"

    /**
     * Tries up to three search terms in order and returns the first top hit that has a non-empty
     * artworkUrl100. Because the try wraps the whole loop, one exception ends the search and the
     * method returns null without trying the remaining terms.
     */
    suspend fun fetchAlbumArtFromItunes(artist: String, title: String): String? = withContext(Dispatchers.IO) {
        try {
            // Clean up artist and title to improve search hit rates
            val cleanArtist = artist
                .replace(Regex("(?i)\\s*[\\(\\[].*?[\\)\\]]"), "") // remove bracketed suffixes
                .replace(Regex("(?i)\\s+feat\\.?\\s+.*"), "") // remove featured artists
                .replace(Regex("(?i)\\s+ft\\.?\\s+.*"), "") // remove ft
                .replace(Regex("(?i)\\s+vs\\.?\\s+.*"), "") // remove versus
                .trim()
            
            // Title cleanup drops bracketed parts and featured artists but, unlike the artist,
            // keeps "vs" text. For example, "Song (Radio Edit) feat. X" becomes "Song".
            val cleanTitle = title
                .replace(Regex("(?i)\\s*[\\(\\[].*?[\\)\\]]"), "") // remove radio edit, club mix, etc.
                .replace(Regex("(?i)\\s+feat\\.?\\s+.*"), "")
                .replace(Regex("(?i)\\s+ft\\.?\\s+.*"), "")
                .trim()

            // Order is cleaned pair, then raw pair, then the cleaned title alone. When cleaning
            // changes nothing, the first two terms are identical and the same search runs twice.
            val queries = listOf(
                "$cleanArtist $cleanTitle",
                "$artist $title",
                cleanTitle
            )

            for (query in queries) {
                // With both cleaned parts empty the first term is a single space, so trimming is
                // needed here to skip it.
                if (query.trim().isEmpty()) continue
                val encodedSearch = URLEncoder.encode(query, "UTF-8")
                // limit=1 means only the top-ranked match is ever examined.
                val itunesUrl = "https://itunes.apple.com/search?term=$encodedSearch&media=music&limit=1"
                val request = Request.Builder()
                    .url(itunesUrl)
                    .header("User-Agent", userAgent)
                    .build()

                val response = client.newCall(request).execute()
                // The HTTP status is not checked, so a non-JSON error body makes JSONObject throw
                // and ends the whole search through the catch below.
                val json = response.body?.string() ?: continue
                val jsonObj = JSONObject(json)
                val resultsArray = jsonObj.optJSONArray("results")
                if (resultsArray != null && resultsArray.length() > 0) {
                    val firstTrack = resultsArray.getJSONObject(0)
                    val artworkUrl = firstTrack.optString("artworkUrl100")
                    if (artworkUrl.isNotEmpty()) {
                        // Get a higher resolution version by replacing 100x100bb with 600x600bb
                        return@withContext artworkUrl.replace("100x100bb.jpg", "600x600bb.jpg")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MetadataFetcher", "Error fetching album art from iTunes", e)
        }
        null
    }

    /**
     * Keeps the text from the first '{' to the last '}', so a JSONP reply like cb({"a":1});
     * becomes {"a":1}. Input without a matching brace pair comes back unchanged, and the caller's
     * startsWith("{") check then rejects it.
     */
    private fun extractJsonFromPossibleJsonp(input: String): String {
        val firstBrace = input.indexOf('{')
        val lastBrace = input.lastIndexOf('}')
        return if (firstBrace != -1 && lastBrace != -1 && lastBrace > firstBrace) {
            input.substring(firstBrace, lastBrace + 1)
        } else {
            input
        }
    }

    /**
     * Posts fixed form fields and returns the first src attribute only when it is a data: URI. Any
     * other outcome, or an exception, gives null.
     */
    suspend fun fetchBase64CoverFromArtPhp(): String? = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("user", "sc_user")
                .add("rsys", "scv1")
                .add("port", "9330")
                .build()
            val requestPhp = Request.Builder()
                .url("https://panel.audiohost.example/cp/widgets/player/single/art.php")
                .post(formBody)
                .header("User-Agent", userAgent)
                .build()
            val responsePhp = client.newCall(requestPhp).execute()
            val html = responsePhp.body?.string()?.trim() ?: ""
            // Look for src="data:image/..." in the HTML string
            if (html.contains("src=\"")) {
                // Adding 5 skips the characters of src=" themselves, so the index lands on the
                // first character of the value.
                val srcStartIdx = html.indexOf("src=\"") + 5
                val srcEndIdx = html.indexOf("\"", srcStartIdx)
                // A missing closing quote gives -1, and an empty value gives an end equal to the
                // start; both fail this test.
                if (srcEndIdx > srcStartIdx) {
                    val src = html.substring(srcStartIdx, srcEndIdx)
                    if (src.startsWith("data:")) return@withContext src
                }
            } else if (html.contains("src='")) {
                val srcStartIdx = html.indexOf("src='") + 5
                val srcEndIdx = html.indexOf("'", srcStartIdx)
                if (srcEndIdx > srcStartIdx) {
                    val src = html.substring(srcStartIdx, srcEndIdx)
                    if (src.startsWith("data:")) return@withContext src
                }
            }
        } catch (e: Exception) {
            Log.e("MetadataFetcher", "Error fetching Base64 cover from art.php", e)
        }
        null
    }

    /**
     * Returns the now-playing result when it passes the checks below; otherwise it falls through
     * to the JSON endpoint list. It returns null only after every candidate fails.
     */
    suspend fun fetchCurrentTrackFromSonicPanel(): SonicMetadata? = withContext(Dispatchers.IO) {
        try {
            // Try the Sonic Panel nowplay.php endpoint first
            val nowPlayFormBody = FormBody.Builder()
                .add("rsys", "scv1")
                .add("port", "9330")
                .build()
            val requestNowPlay = Request.Builder()
                .url("https://panel.audiohost.example/cp/widgets/player/single/nowplay.php")
                .post(nowPlayFormBody)
                .header("User-Agent", userAgent)
                .build()

            val responseNowPlay = client.newCall(requestNowPlay).execute()
            // An error status (e.g. a 503 page) counts as no answer and goes to the fallback endpoints.
            val nowPlayStr = if (responseNowPlay.isSuccessful) responseNowPlay.body?.string()?.trim() ?: "" else ""
            // Empty text, or text naming a missing file or an offline state, skips straight to the
            // fallback endpoints.
            if (nowPlayStr.isNotEmpty() && 
                !nowPlayStr.contains("File not found", ignoreCase = true) && 
                !nowPlayStr.contains("Offline", ignoreCase = true)) {
                
                var artist = ""
                var title = ""
                // limit = 2 splits only at the first separator, so "A - B - C" gives artist "A"
                // and title "B - C". Text without a separator becomes the title with an empty
                // artist.
                if (nowPlayStr.contains(" - ")) {
                    val split = nowPlayStr.split(" - ", limit = 2)
                    artist = split[0].trim()
                    title = split[1].trim()
                } else {
                    title = nowPlayStr
                }
                
                // Reject generic default placeholders such as the station name
                val isDefault = (artist.isEmpty() || artist.contains("Example FM", ignoreCase = true) || artist.contains("Em Direto", ignoreCase = true)) && 
                                (title.contains("Example FM", ignoreCase = true) || title.contains("Em Direto", ignoreCase = true) || title.contains("De Aveiro", ignoreCase = true))
                
                // A track is treated as a default only when both parts match: the artist is empty
                // or a station string, and the title contains a station string. So "Example FM -
                // Em Direto" is rejected but "Some Artist - Em Direto" is kept. A rejected default
                // falls through to the fallback endpoints.
                if (!isDefault) {
                    // The station label fills a blank artist before the artwork search, so the
                    // iTunes query includes it.
                    if (artist.isEmpty()) artist = "Example FM Radio"
                    // A text such as "Artist - " leaves the title empty, so no result is returned
                    // here and the fallback endpoints are tried.
                    if (title.isNotEmpty()) {
                        // Fetch high-resolution album cover from iTunes search API
                        val itunesCover = try {
                            // Any other exception is logged and treated as having no cover.
                            // Cancellation is rethrown so the coroutine stops.
                            fetchAlbumArtFromItunes(artist, title)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.e("MetadataFetcher", "Error searching cover in iTunes for $artist - $title", e)
                            null
                        }
                        
                        // art.php is asked only when iTunes yields nothing, and coverUrl may still
                        // be null. The history is empty because this endpoint gives only one
                        // string.
                        val fetchedCover = itunesCover ?: fetchBase64CoverFromArtPhp()
                        
                        Log.d("MetadataFetcher", "Successfully fetched current track via nowplay.php: artist='$artist', title='$title', cover='$fetchedCover'")
                        return@withContext SonicMetadata(artist = artist, title = title, coverUrl = fetchedCover, playedHistory = emptyList())
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps a cancelled coroutine from going on to probe every fallback URL.
            throw e
        } catch (e: Exception) {
            Log.e("MetadataFetcher", "Error querying nowplay.php", e)
        }

        // Fallback: try common Sonic Panel API endpoints
        val candidateUrls = listOf(
            "https://radio.station.example/api.php?p=9330",
            "https://radio.station.example/cp/widgets/player/single/api.php?p=9330",
            "https://radio.station.example/cp/widgets/player/api.php?p=9330",
            "https://radio.station.example/cp/widgets/player/single/?p=9330",
            "https://radio.station.example/stats?sid=1&json=1",
            "https://panel.audiohost.example/api.php?p=9330",
            "https://panel.audiohost.example/cp/widgets/player/single/api.php?p=9330",
            "https://panel.audiohost.example/cp/widgets/player/api.php?p=9330",
            "https://panel.audiohost.example/cp/widgets/player/single/?p=9330",
            "https://panel.audiohost.example/9330/stats?sid=1&json=1"
        )

        // URLs are tried in order, and the first one that yields both an artist and a title wins.
        // The per-URL try means a failure on one endpoint just moves on to the next.
        for (url in candidateUrls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .build()
                val response = client.newCall(request).execute()
                // The status is not checked; an error page goes through the same parsing and is
                // normally dropped by the brace check below.
                val body = response.body?.string() ?: continue
                val cleanBody = extractJsonFromPossibleJsonp(body)
                // An HTML page with no braces stays HTML after extraction and is skipped here.
                // Text that starts with a brace but is not valid JSON throws and is caught per
                // URL.
                if (cleanBody.trim().isEmpty() || !cleanBody.startsWith("{")) continue
                
                val json = JSONObject(cleanBody)
                
                // Extract album cover if provided and not a placeholder
                var cover: String? = null
                // Keys are checked in this order, and the first http-prefixed value whose URL does
                // not match any placeholder word is kept. Values such as data: URIs are ignored.
                val coverKeys = listOf("cover", "image", "artwork", "img", "cover_art", "album_art")
                for (key in coverKeys) {
                    if (json.has(key)) {
                        val coverStr = json.optString(key).trim()
                        if (coverStr.isNotEmpty() && coverStr.startsWith("http")) {
                            // Lowercasing is used only for matching; the stored cover keeps its
                            // original case.
                            val coverUrl = coverStr.lowercase()
                            // Filter out generic placeholders that the server returns when a real cover is missing
                            val isPlaceholder = coverUrl.contains("placeholder") || 
                                                coverUrl.contains("nocover") || 
                                                coverUrl.contains("no-cover") || 
                                                coverUrl.contains("logo_transparente") || 
                                                coverUrl.contains("default") || 
                                                coverUrl.contains("logo") || 
                                                coverUrl.contains("transparent")
                            if (!isPlaceholder) {
                                cover = coverStr
                                break
                            }
                        }
                    }
                }

                // Extract metadata using multiple possible keys and formats
                var artist = ""
                var title = ""

                // 1. Check single 'song' string (like "Artist - Title")
                val songStr = listOf("song", "songtitle", "currentsong", "onair", "on_air")
                    .filter { json.has(it) }
                    .map { json.optString(it).trim() }
                    .firstOrNull { it.isNotEmpty() }
                    ?: ""

                // songStr is the first non-empty value among the song-style keys. It is split only
                // when it contains " - ", using the same first-separator rule as the now-playing
                // text.
                if (songStr.isNotEmpty() && songStr.contains(" - ")) {
                    val split = songStr.split(" - ", limit = 2)
                    artist = split[0].trim()
                    title = split[1].trim()
                }

                // 2. Check separate 'artist' and 'title' keys
                if (artist.isEmpty() || title.isEmpty()) {
                    // Runs when either part is still missing. For each key list the first
                    // non-empty value wins, else the earlier value stays; this can replace an
                    // artist already taken from songStr. Titles containing the station strings are
                    // skipped.
                    val artistKeys = listOf("artist", "artist_name", "track_artist")
                    artist = artistKeys.filter { json.has(it) }
                        .map { json.optString(it).trim() }
                        .firstOrNull { it.isNotEmpty() } ?: artist

                    val titleKeys = listOf("title", "track_title", "song_title")
                    title = titleKeys.filter { json.has(it) }
                        .map { json.optString(it).trim() }
                        .firstOrNull { it.isNotEmpty() && !it.contains("Example FM", ignoreCase = true) && !it.contains("Em Direto", ignoreCase = true) } ?: title
                }

                // 3. Fallback if we only have a messy full string split by dash
                if (artist.isEmpty() && title.isEmpty()) {
                    // Used only when both parts are still empty. A songStr without a separator
                    // becomes the whole title; otherwise the raw "title" value is used, here
                    // without the station-string filter.
                    if (songStr.isNotEmpty()) {
                        // if song string doesn't have " - ", it might just be the title, or formatted differently
                        artist = "Example FM Radio"
                        title = songStr
                    } else if (json.has("title")) {
                        title = json.optString("title").trim()
                        artist = "Example FM Radio"
                    }
                }

                // Extract played history if available
                val playedTracks = mutableListOf<Pair<String, String>>()
                // Keys are tried in order, and the first array that yields at least one "A - B"
                // entry supplies the history. Entries without the separator are dropped, and an
                // array yielding none leaves the list empty so the next key is tried.
                val playedKeys = listOf("played", "history", "recent_songs", "played_list", "songs")
                for (key in playedKeys) {
                    if (json.has(key)) {
                        val arr = json.optJSONArray(key)
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val itemStr = arr.optString(i).trim()
                                if (itemStr.isNotEmpty() && itemStr.contains(" - ")) {
                                    val split = itemStr.split(" - ", limit = 2)
                                    val pArtist = split[0].trim()
                                    val pTitle = split[1].trim()
                                    playedTracks.add(Pair(pArtist, pTitle))
                                }
                            }
                            if (playedTracks.isNotEmpty()) break // found valid history
                        }
                    }
                }

                // Both parts are required; otherwise the cover and history found at this URL are
                // discarded and the next URL is tried.
                if (artist.isNotEmpty() && title.isNotEmpty()) {
                    Log.d("MetadataFetcher", "Successfully fetched metadata from $url: artist='$artist', title='$title', cover='$cover', historyCount=${playedTracks.size}")
                    return@withContext SonicMetadata(artist = artist, title = title, coverUrl = cover, playedHistory = playedTracks)
                }
            } catch (e: Exception) {
                // Logging here and continuing lets one bad endpoint fail without ending the
                // search.
                Log.e("MetadataFetcher", "Error fetching track info from $url", e)
            }
        }

        // Reached only when the now-playing step and every candidate URL have failed to give a
        // track.
        return@withContext null
    }
}
