/*
 * Drives the signed-in library and the opening of local files through Phone against the portal's
 * sample data. Tests check the printed screen, views found in the tree, the address and headers
 * VideoView was given, and the intents started for outside viewers. Robolectric's
 * ShadowMediaPlayer and the VideoView shadow stand for playback, so prepared and error events are
 * fired by hand. waitSeconds advances the main looper's clock to reach timed refreshes.
 */
package com.ralsaro.ketiplaylite

import android.content.Intent
import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.VideoView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StorageStub
import stubs.phone.Phone

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val data = sampleData()
    private val video = "Lire · Présentation de l'équipe"
    private val stream = "https://media-portal.example/api/ketiplay-lite/media?action=stream&file=videos%2Fpresentation.mp4"

    private fun library() = Phone(data).apply { signIn("camille", "Lumiere-du-Nord-26") }
    /**
     * This is null when no VideoView is on screen, which is how the tests see that the player
     * closed.
     */
    private fun Phone.player() = views().filterIsInstance<VideoView>().firstOrNull()

    @Test
    fun listsTheAssignedMediaAndRefreshes() {
        val phone = library()
        assertTrue(phone.shows("4 média(s) · page 1/1"))
        assertTrue(phone.shows("À voir avant la réunion."))
        assertTrue(phone.shows("Disponible jusqu’au"))
        assertTrue(phone.shows("[button] Lire · Accueil"))
        assertFalse(phone.shows("Ancien message"))
        // screen() gives one string per view, so this fails only if some view shows exactly the
        // text null.
        assertFalse(phone.screen().contains("null"))
        val thumbnail = phone.views().filterIsInstance<ImageView>().first { it.contentDescription == "Aperçu de Présentation de l'équipe" }
        assertNotNull(thumbnail.drawable)
        data.editUsers { it.getJSONObject(0).put("media", JSONArray()) }
        phone.tap("Actualiser mes médias")
        assertTrue(phone.shows("Aucun média ne vous a encore été attribué."))
    }

    @Test
    fun searchesAndPagesTwentyAtATime() {
        data.editUsers { users ->
            val media = JSONArray()
            (1..21).forEach { media.put(JSONObject().put("fileName", "Clip $it").put("filePath", "clips/clip-$it.mp3").put("type", "audio")) }
            users.getJSONObject(0).put("media", media)
        }
        val phone = library()
        assertTrue(phone.shows("21 média(s) · page 1/2"))
        assertTrue(phone.shows("[button] Lire · Clip 20"))
        assertFalse(phone.shows("[button] Lire · Clip 21"))
        phone.tap("Page suivante")
        assertTrue(phone.shows("21 média(s) · page 2/2"))
        assertTrue(phone.shows("[button] Lire · Clip 21"))
        assertFalse(phone.shows("[button] Lire · Clip 20"))
        phone.tap("Page précédente")
        assertTrue(phone.shows("page 1/2"))
        phone.tap("Page suivante")
        // clip-2 matches the file paths clip-2, clip-20 and clip-21 but not clip-12, giving 3.
        // Searching from page 2 lands on page 1/1.
        phone.type("Rechercher dans mes médias", "clip-2")
        phone.tap("Rechercher")
        assertTrue(phone.shows("3 média(s) · page 1/1"))
        assertFalse(phone.shows("[button] Lire · Clip 1"))
    }

    @Test
    fun refreshesEveryTenSecondsAndClosesARevokedMedium() {
        val phone = library()
        phone.tap(video)
        assertNotNull(phone.player())
        data.editUsers { it.getJSONObject(0).getJSONArray("media").remove(0) }
        // The refresh runs every ten seconds. Nine seconds after the entry is removed the player
        // stays; at the tenth it closes with the revocation notice, and the list shows the 3 that
        // remain.
        phone.waitSeconds(9)
        assertNotNull(phone.player())
        phone.waitSeconds(1)
        assertNull(phone.player())
        assertTrue(phone.shows("Ce média a expiré ou son accès a été révoqué."))
        assertTrue(phone.shows("3 média(s) · page 1/1"))
    }

    @Test
    fun playsTheStreamWithItsBearerAndRetriesOnceTranscoded() {
        val phone = library()
        phone.tap(video)
        val player = phone.player()!!
        val (address, headers) = phone.player(player)
        assertEquals(stream, address)
        // The header carries a bearer token shaped as a UUID: 36 characters of hex digits and
        // dashes.
        assertTrue(headers!!["Authorization"].toString().matches(Regex("Bearer [0-9a-f-]{36}")))
        listOf("Lecture / Pause", "Plein écran", "Fermer le lecteur", "Réessayer la lecture", "Revenir à ma bibliothèque").forEach { assertTrue(it, phone.shows("[button] $it")) }
        val media = MediaPlayer()
        // MediaInfo(125_000, 0) gives a 125,000 ms duration with no preparation delay, printed as
        // 2:05 after the prepared event.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(125_000, 0))
        media.setDataSource(stream)
        media.prepare()
        shadowOf(player).onPreparedListener.onPrepared(media)
        assertTrue(phone.shows("presentation.mp4 · 2:05"))
        // The first error switches to the same address with action=transcode. A second error ends
        // in the failure message rather than another retry.
        shadowOf(player).onErrorListener.onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(stream.replace("action=stream", "action=transcode"), phone.player(player).first)
        shadowOf(player).onErrorListener.onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(phone.shows("La lecture a échoué."))
        phone.tap("Fermer le lecteur")
        assertNull(phone.player())
    }

    @Test
    fun opensDocumentsInlineOrInAViewer() {
        val phone = library()
        phone.tap("Lire · Affiche.png")
        assertNotNull(phone.views().filterIsInstance<ImageView>().first { it.contentDescription == "Affiche.png" }.drawable)
        phone.tap("Lire · Guide.pdf")
        val viewer = phone.started.last()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The PDF is saved under a UUID name and offered under DocumentProvider's authority with a
        // read grant. Reading it back gives the portal file's bytes.
        assertTrue(viewer.dataString!!.matches(Regex("content://com\\.ralsaro\\.ketiplaylite\\.documents/[0-9a-f-]{36}\\.pdf")))
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = phone.activity.contentResolver.openInputStream(viewer.data!!)!!.use { it.readBytes() }
        assertTrue(File(data, "files/documents/guide.pdf").readBytes().contentEquals(bytes))
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // can handle the intent, which brings up the install message.
        shadowOf(phone.activity.application).checkActivities(true)
        phone.tap("Lire · Guide.pdf")
        assertTrue(phone.shows("Installez une application capable de lire ce type de document."))
        // Removing the third entry, the guide, turns the next open into the revocation message.
        data.editUsers { it.getJSONObject(0).getJSONArray("media").remove(2) }
        phone.tap("Lire · Guide.pdf")
        assertTrue(phone.shows("Document indisponible ou accès révoqué."))
    }

    @Test
    fun opensLocalImagesPlaylistsMediaAndOtherFiles() {
        val phone = Phone(data)
        fun open(file: File) { phone.tap("Ouvrir un fichier local ou une liste M3U"); phone.pick(file) }
        open(File(data, "files/images/affiche.png"))
        assertTrue(phone.shows("Image locale · affiche.png"))
        assertTrue(phone.shows("[picture] affiche.png"))
        phone.tap("Revenir")
        // Comment lines are skipped, and the http and https entries become buttons named by their
        // last path segment. The bare local.mp4 line gets no button.
        val list = File(data, "chaines.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.example/flux.mp3\nhttps://tv.example/live/chaine.m3u8\nlocal.mp4\n") }
        open(list)
        assertEquals(listOf("[button] flux.mp3", "[button] chaine.m3u8", "[button] Revenir"), phone.screen().filter { it.startsWith("[button]") })
        phone.tap("chaine.m3u8")
        // Playlist addresses are played with no headers, so no bearer token goes to outside hosts.
        assertEquals("https://tv.example/live/chaine.m3u8" to null, phone.player(phone.player()!!))
        phone.tap("Revenir")
        open(File(data, "files/audio/accueil.mp3"))
        assertEquals(StorageStub.uri(File(data, "files/audio/accueil.mp3")).toString(), phone.player(phone.player()!!).first)
        open(File(data, "users.json"))
        assertEquals(Intent.ACTION_VIEW to "application/json", phone.started.last().let { it.action to it.type })
    }

    @Test
    fun goesFullScreenAndBackStepByStep() {
        val phone = Phone(data)
        phone.tap("Demander un compte")
        phone.back()
        assertTrue(phone.shows("[button] Demander un compte"))
        phone.signIn("camille", "Lumiere-du-Nord-26")
        phone.tap(video)
        phone.tap("Plein écran")
        val content = phone.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Full screen replaces the scrolling root with a FrameLayout holding the VideoView. Each
        // back then undoes one step (full screen, then player, then library), and only the last
        // finishes the activity.
        assertFalse(content.getChildAt(0) is ScrollView)
        assertTrue((content.getChildAt(0) as FrameLayout).getChildAt(0) is VideoView)
        phone.back()
        assertTrue(content.getChildAt(0) is ScrollView)
        assertNotNull(phone.player())
        phone.back()
        assertNull(phone.player())
        assertFalse(phone.activity.isFinishing)
        phone.back()
        assertTrue(phone.activity.isFinishing)
    }
}
