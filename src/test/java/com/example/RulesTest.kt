/*
 * Runs under Robolectric with AppHost as the rule, so every test starts with StationStub running
 * and RadioService created. The parser and fetcher tests call NewsParser and MetadataFetcher
 * directly, and the titles, links and covers they expect are those StationStub serves. The
 * ViewModel tests build RadioViewModel on host.app and use host.run to let its background work
 * finish before they read its state. Two tests stop StationStub to see how the code handles feeds
 * and panels that answer badly or not at all.
 */
package com.example

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.example.data.MetadataFetcher
import com.example.data.NewsParser
import com.example.ui.RadioViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StationStub
import java.nio.file.Files
import java.util.TimeZone

/** The rules the jobs rest on: feeds and dates, the panel's answers, and the ViewModel's track rules. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val host = AppHost()

    @Test
    fun pubDatesAreWrittenInPortuguese() {
        // formatPubDate is expected to print in the default zone. The zone is saved and replaced
        // here, and the finally block restores it so later tests in the same JVM see the usual
        // zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Atlantic/Azores"))
        try {
            val parser = NewsParser()
            // 09:30 UTC is 08:30 in the Azores in December
            assertEquals("15 de dezembro de 2026, 08:30", parser.formatPubDate("Tue, 15 Dec 2026 09:30:00 +0000"))
            // The ISO-8601 form of the same instant must give exactly the same text as the RFC 822
            // form above.
            assertEquals("15 de dezembro de 2026, 08:30", parser.formatPubDate("2026-12-15T09:30:00Z"))
            // unparseable: days and months translated, time dropped
            assertEquals("Sáb, 05 Dez 2026", parser.formatPubDate("Sat, 05 Dec 2026 at noon"))
            // Blank input must give an empty string, not the translated fallback used for the
            // unparseable date.
            assertEquals("", parser.formatPubDate("  "))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun rssItemsAreParsedAndBadFeedsGiveNothing() = runBlocking {
        val parser = NewsParser()
        val items = parser.fetchRssNews("https://www.noticiasdeaveiro.pt/feed/", "Aveiro")
        // The expected list has two titles in this order, so the items must come out in the order
        // the feed holds them, with nothing dropped.
        assertEquals(listOf("Ria de Aveiro recebe regata de moliceiros", "Nova ciclovia liga Aveiro a Ílhavo"), items.map { it.title })
        val first = items.first()
        assertEquals("Ria de Aveiro recebe regata de moliceiros: o resumo da notícia.", first.description)
        assertEquals("https://www.noticiasdeaveiro.pt/image/ria-de-aveiro-recebe-regata-de-moliceiros.png", first.imageUrl)
        assertEquals("Aveiro", first.source)
        // A URL with no feed behind it must give an empty list. Because runBlocking rethrows, an
        // exception here would fail the test.
        assertTrue(parser.fetchRssNews("https://radio.station.example/no-such-feed", "Mundo").isEmpty())
    }

    @Test
    fun thePanelTrackComesWithACoverFromTheSearchOrThePanel() = runBlocking {
        val fetcher = MetadataFetcher()
        val meta = fetcher.fetchCurrentTrackFromSonicPanel()!!
        // stubTrack is handed the fetched artist as its test, so the pair compared is whichever of
        // the current and previous panel tracks has that artist. This still passes if the panel's
        // clock moved on after the fetch.
        assertEquals(AppHost.stubTrack { it == meta.artist }, meta.artist to meta.title)
        // a catalogue track gets the search API's 600x600 artwork, any other the panel's data: cover
        assertTrue(meta.coverUrl!!.endsWith("600x600bb.jpg") || meta.coverUrl!!.startsWith("data:image/"))
        // A featured artist and a parenthesised edit in the query must still lead to the artwork
        // URL for the plain artist and title.
        assertEquals(
            "https://itunes.apple.com/image/gnr-dunas/600x600bb.jpg",
            fetcher.fetchAlbumArtFromItunes("GNR feat. Outro", "Dunas (Radio Edit)")
        )
    }

    @Test
    fun aPanelThatAnswersWithErrorPagesGivesNoTrack() = runBlocking {
        // a data dir without playlist.txt: every panel endpoint answers 500 with an HTML page
        System.setProperty("stubs.dir", Files.createTempDirectory("stubs").toString())
        try {
            // Restarting StationStub after the property is set makes it serve the empty directory.
            StationStub.stop()
            StationStub.ensureStarted()
            assertNull(MetadataFetcher().fetchCurrentTrackFromSonicPanel())
        } finally {
            // Clearing the property and stopping StationStub lets the next test's AppHost.before
            // start it again with the default data.
            System.clearProperty("stubs.dir")
            StationStub.stop()
        }
    }

    @Test
    fun newsFeedsAreInterleavedAveiroFirst() {
        val viewModel = RadioViewModel(host.app)
        // Polls until the news list fills, giving up after 20 s. It returns early as soon as the
        // list has items.
        host.run(20.0) { viewModel.newsList.value.isNotEmpty() }
        // The two Aveiro titles from fetchRssNews sit first and third, with another feed's items
        // between and after them. Items from the other feeds follow.
        assertEquals(
            listOf(
                "Ria de Aveiro recebe regata de moliceiros", "Câmara abre inscrições para o Verão Jovem",
                "Nova ciclovia liga Aveiro a Ílhavo", "Feira de Março regressa ao Rossio",
                "Cimeira europeia aprova novo pacote climático", "Sismo sentido no arquipélago dos Açores",
                "Bolsa de Lisboa fecha em alta"
            ),
            viewModel.newsList.value.map { it.title }
        )
    }

    @Test
    fun withEveryFeedEmptyTheMockNewsAreShown() {
        // StationStub is stopped before the ViewModel exists, so every feed fetch fails. Equality
        // is checked on the whole list of items against getMockNews().
        StationStub.stop()
        val viewModel = RadioViewModel(host.app)
        host.run(20.0) { viewModel.newsList.value.isNotEmpty() }
        assertEquals(NewsParser().getMockNews(), viewModel.newsList.value)
    }

    @Test
    fun streamTitlesAreCleanedAndTheHistoryKeepsTenNewestFirst() {
        val viewModel = RadioViewModel(host.app)
        val player = host.service.get().player!!
        // Waits until the ViewModel shows a panel track, so the stream titles set below arrive
        // after the panel's first answer.
        AppHost.stubTrack { it == viewModel.currentTrack.value.first }
        fun stream(title: String) {
            player.setMediaItem(MediaItem.Builder().setUri("https://stream.radio.example/9330/;")
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build())
            // 0.3 s lets the main looper deliver the metadata change before the next assertion
            // reads the ViewModel.
            host.run(0.3)
        }
        stream("Xutos & Pontapés - A Minha Casinha [Vídeo Oficial] - Onda Zefira Em Direto")
        // Worked example: the " - Onda Zefira Em Direto" suffix and "[Vídeo Oficial]" are removed,
        // and what is left splits at " - " into artist and title.
        assertEquals("Xutos & Pontapés" to "A Minha Casinha", viewModel.currentTrack.value)
        stream("Onda Zefira")
        assertEquals("Onda Zefira" to "Em Direto", viewModel.currentTrack.value)
        // A title that is only the station name does not enter the history, so the previous song
        // stays newest.
        assertEquals("Xutos & Pontapés", viewModel.songHistory.value.first().artist)

        for (i in 1..11) stream("Artista $i - Canção $i")
        stream("Artista 11 - Canção 11 (áudio oficial)")
        val history = viewModel.songHistory.value
        assertEquals(10, history.size)
        // Trace: each new song goes to the front and the list is capped at ten, so Canção 1 and
        // the older entries drop off. The repeated Canção 11 cleans to the same title and adds no
        // second entry, which leaves 11 down to 2.
        assertEquals((11 downTo 2).map { "Canção $it" }, history.map { it.title })
    }
}
