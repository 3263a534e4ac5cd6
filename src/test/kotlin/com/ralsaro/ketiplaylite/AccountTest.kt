/*
 * Drives the account screens of MainActivity through Phone, which taps, types and picks files on
 * the real activity in Robolectric while the portal serves a copied sample data folder. Each test
 * acts as a user would, then checks the printed screen, the intents the app started, or what the
 * portal wrote back into users.json and the requests folder. Restarts between steps show what the
 * app keeps across launches.
 */
package com.ralsaro.ketiplaylite

import android.content.Intent
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.phone.Phone

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own data copy and edits
     * never leak into another test.
     */
    private val data = sampleData()

    @Test
    fun offersOnlyANewerUpdateFromThePortalDownloads() {
        val manifest = File(data, "downloads/ketiplay-lite-android-projector.json")
        manifest.writeText("""{"versionCode": 4299, "versionName": "43.0.0", "apkUrl": "/downloads/ketiplay-lite-43.apk"}""")
        val phone = Phone(data)
        assertTrue(phone.shows("Mise à jour KetiPlay Lite"))
        assertTrue(phone.shows("Une nouvelle version est disponible : 43.0.0"))
        assertTrue(phone.tap("Télécharger"))
        assertEquals("https://media-portal.example/downloads/ketiplay-lite-43.apk", phone.started.last().dataString)
        // Each string completes the JSON after versionCode, and the restart makes the app read it
        // again. None may raise a dialog: code 4298 (4299 passed above), another host, plain http
        // on the portal host, and a path outside /downloads.
        for (refused in listOf("4298, \"apkUrl\": \"/downloads/a.apk\"", "4299, \"apkUrl\": \"https://other.example/downloads/a.apk\"",
                "4299, \"apkUrl\": \"http://media-portal.example/downloads/a.apk\"", "4299, \"apkUrl\": \"/files/a.apk\"")) {
            manifest.writeText("{\"versionCode\": $refused}")
            phone.restart()
            assertNull(refused, phone.dialog())
        }
    }

    @Test
    fun signsInWithLoginOrEmailAndExplainsRefusals() {
        val phone = Phone(data)
        phone.tap("Se connecter")
        assertTrue(phone.shows("Saisissez vos identifiants."))
        // The password lacks its -26 suffix and is refused. The same account is then reached by
        // its e-mail address, and the status line names its login.
        phone.signIn("camille", "Lumiere-du-Nord")
        assertTrue(phone.shows("Identifiant ou mot de passe incorrect."))
        phone.signIn("camille.martin@orvane.example", "Lumiere-du-Nord-26")
        assertTrue(phone.shows("Mes médias"))
        assertTrue(phone.shows("Connecté : camille"))
    }

    @Test
    fun resumesAStoredSessionAndDropsARefusedOne() {
        val phone = Phone(data)
        phone.signIn("camille", "Lumiere-du-Nord-26")
        phone.restart()
        assertTrue(phone.shows("Connecté : camille"))
        // Renaming camille's login on the portal makes the stored session refused at the next
        // start. The third start shows no expiry notice, so the refused session is dropped rather
        // than tried again.
        data.editUsers { it.getJSONObject(0).put("login", "camille.martin") }
        phone.restart()
        assertTrue(phone.shows("Votre session a expiré."))
        assertTrue(phone.shows("[field] Identifiant ou adresse électronique = camille"))
        phone.restart()
        assertFalse(phone.shows("Votre session a expiré."))
    }

    @Test
    fun changesTheInitialPasswordWithinItsRule() {
        val phone = Phone(data)
        phone.signIn("nadia", "Premier-Acces-1")
        assertTrue(phone.shows("Sécuriser mon compte"))
        phone.type("Mot de passe initial", "Premier-Acces-1")
        // All three pairs fail the same rule: a confirmation that differs, Court-1234a at 11
        // characters, and 129 characters, above the upper bound. Douze-signes, at exactly 12, then
        // passes.
        for ((new, confirmation) in listOf("Nouveau-secret-1" to "Nouveau-secret-2", "Court-1234a" to "Court-1234a", "x".repeat(129) to "x".repeat(129))) {
            phone.type("Nouveau mot de passe", new)
            phone.type("Confirmer le nouveau mot de passe", confirmation)
            phone.tap("Enregistrer mon nouveau mot de passe")
            assertTrue(new, phone.shows("Le nouveau mot de passe doit contenir au moins 12 caractères et correspondre à sa confirmation."))
        }
        phone.type("Nouveau mot de passe", "Douze-signes")
        phone.type("Confirmer le nouveau mot de passe", "Douze-signes")
        phone.tap("Enregistrer mon nouveau mot de passe")
        assertTrue(phone.shows("Mes médias"))
        // nadia is the second entry of users.json, and the new password is read back from there.
        assertEquals("Douze-signes", JSONArray(File(data, "users.json").readText()).getJSONObject(1).getString("password"))
    }

    @Test
    fun opensPasswordRecoveryInTheBrowser() {
        val phone = Phone(data)
        phone.tap("Mot de passe oublié ?")
        assertEquals(Intent.ACTION_VIEW, phone.started.last().action)
        assertEquals("https://media-portal.example/ketiplay-lite/recuperer", phone.started.last().dataString)
    }

    @Test
    fun sendsAnAccountRequestWithItsPhotoOnce() {
        val phone = Phone(data)
        fun request() {
            phone.tap("Demander un compte")
            phone.type("Prénom", "Léa")
            phone.type("Nom", "Roux")
            phone.type("Adresse électronique", "lea.roux@orvane.example")
            phone.type("Téléphone au format international", "+33612345678")
            phone.choose("Non employé")
            phone.tap("Envoyer la demande")
        }
        request()
        assertTrue(phone.shows("Sélectionnez votre photo."))
        phone.tap("Choisir ma photo")
        assertEquals("image/*", phone.started.last().type)
        phone.pick(File(data, "files/images/affiche.png"))
        phone.tap("Envoyer la demande")
        assertTrue(phone.shows("Votre demande a été reçue."))
        val sent = JSONArray(File(data, "requests/requests.json").readText()).getJSONObject(0)
        assertEquals("Léa non_employe", sent.getString("firstName") + " " + sent.getString("relationship"))
        // The request is stored with the choice's code non_employe, and the photo bytes land
        // unchanged in requests/<id>.photo.
        assertTrue(File(data, "files/images/affiche.png").readBytes().contentEquals(File(data, "requests/${sent.getString("id")}.photo").readBytes()))
        phone.tap("Ma demande est envoyée : revenir à la connexion")
        request()
        assertTrue(phone.shows("Une demande existe déjà pour cette adresse."))
    }

    @Test
    fun refusesAPhotoOfAnotherTypeOrOverFiveMegabytes() {
        val phone = Phone(data)
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one over the limit. The PDF fails on type
        // instead, and the missing requests folder shows that neither reached the portal.
        val large = File(data, "large.jpg").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) }
        phone.tap("Demander un compte")
        for ((photo, message) in listOf(File(data, "files/documents/guide.pdf") to "Choisissez une photo JPEG, PNG ou WebP.", large to "Le fichier dépasse la taille autorisée.")) {
            phone.tap("Choisir ma photo")
            phone.pick(photo)
            phone.tap("Envoyer la demande")
            assertTrue(message, phone.shows(message))
        }
        assertFalse(File(data, "requests").exists())
    }

    @Test
    fun signsOutForGood() {
        val phone = Phone(data)
        phone.signIn("camille", "Lumiere-du-Nord-26")
        phone.tap("Se déconnecter")
        assertTrue(phone.shows("[button] Demander un compte"))
        phone.restart()
        // After sign-out the login screen is back, and a restart does not bring the library back,
        // so no session stays stored.
        assertFalse(phone.shows("Mes médias"))
    }
}
