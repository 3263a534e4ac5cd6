/*
 * A single activity that builds every screen in code: sign-in, a forced password change, an
 * account request with a photo upload, a paged list of remote media with in-app playback, and
 * opening of local files or M3U lists. Each screen begins with screen(), which raises generation
 * and resets view state. Background calls go through work(), which runs them on the io thread and
 * posts the result back to the main looper, dropping it if the screen has changed in the meantime.
 * Requests pass through connect(), api() and response(), which attach the bearer token and turn
 * non-2xx replies into exceptions. A 401 becomes a SecurityException, which clears the stored
 * token and returns to sign-in.
 */
package com.ralsaro.ketiplaylite

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.security.KeyPairGeneratorSpec
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Every API path, stream URL, transcode URL and the update manifest are appended to this
     * prefix. checkUpdate also resolves download links against it.
     */
    private val base = "https://media-portal.example"
    /**
     * Single thread, so work() tasks, the update check and the logout call run one at a time in
     * the order they were submitted. A slow request delays every call queued behind it.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Thumbnail downloads get their own three threads, so a page of previews does not queue behind
     * io work.
     */
    private val thumbnails = Executors.newFixedThreadPool(3)
    /**
     * Holds the inputs of the current screen by key. screen() empties it, so value() returns an
     * empty string for a key from an earlier screen.
     */
    private val fields = mutableMapOf<String, EditText>()
    private lateinit var root: ScrollView
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    /**
     * An empty value means signed out: connect() then sends no Authorization header, and the Back
     * and "Revenir" handlers choose the sign-in screen over the library.
     */
    private var token = ""
    /**
     * The last media list received. refresh() compares its string form with each new reply to
     * detect changes.
     */
    private var items = JSONArray()
    /**
     * filePath of the remote media being played or shown. refresh() tears down the player or image
     * when this path is no longer in the list.
     */
    private var activeFile: String? = null
    private var player: VideoView? = null
    private var playbackControls: LinearLayout? = null
    private var displayedImage: ImageView? = null
    private var catalogue: LinearLayout? = null
    private var photo: Uri? = null
    private var login = ""
    /**
     * Zero-based page of the catalogue, 20 items per page. renderItems clamps it to the pages that
     * exist.
     */
    private var page = 0
    private var fullScreen = false
    private var changingPassword = false
    /**
     * Set while a non-silent work() call is in flight, so a second tap is ignored until the result
     * arrives. screen() also clears it.
     */
    private var busy = false
    private var activityIndicator: ProgressBar? = null
    /**
     * Raised by each screen(). Background tasks capture it and drop their results when it no
     * longer matches.
     */
    private var generation = 0
    /**
     * The runnable reposts itself on every run, so it keeps ticking on every screen until onPause
     * or onDestroy removes it. It only polls while the library catalogue exists.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            // Actualise la bibliothèque toutes les 10 secondes tant qu'elle est affichée.
            if (catalogue != null) refresh(silent = true)
            main.postDelayed(this, 10_000L)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The token is decrypted on the main thread before any screen is built. The sign-in screen
        // is shown first, even when a token exists.
        token = loadToken()
        loginScreen()
        // Runs on the io thread alongside startup. Any dialog it shows comes later, through the
        // main handler.
        checkUpdate()
        if (token.isNotEmpty()) {
            // A GET on the auth endpoint checks the stored token. On a 401, work() clears the
            // token and rebuilds the sign-in screen; otherwise the reply's user decides between
            // the password and library screens.
            work({ api("/api/ketiplay-lite/auth") }) {
                login = it.getJSONObject("user").getString("login")
                if (it.getJSONObject("user").optBoolean("mustChangePassword")) passwordScreen()
                else libraryScreen()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first ensures that repeated resumes leave only one 10-second chain queued.
        main.removeCallbacks(refreshTask)
        main.postDelayed(refreshTask, 10_000L)
    }

    override fun onPause() {
        main.removeCallbacks(refreshTask)
        player?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // A null token clears every queued callback: the refresh loop, the 60-second playback
        // watchdog and any results already posted by background tasks.
        main.removeCallbacksAndMessages(null)
        player?.stopPlayback()
        // shutdownNow interrupts the running request and drops queued ones. The same applies to
        // the thumbnail pool on the next line.
        io.shutdownNow()
        thumbnails.shutdownNow()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates. For example, with a density of 2.75, dp(20) gives 55
     * px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Rebuilds the whole view tree. Any action still in flight from the old screen is left to
     * finish, but the generation check discards its result.
     */
    private fun screen(title: String) {
        // Les tâches lancées depuis l'écran précédent sont ignorées à leur retour.
        generation += 1
        busy = false
        displayedImage = null
        catalogue = null
        fields.clear()
        activeFile = null
        // The player is stopped and the keep-screen-on flag cleared, because the new tree no
        // longer contains the video.
        player?.stopPlayback()
        player = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A new root is created for each screen. exitFullscreen() sets this same root back as the
        // content view.
        root = ScrollView(this)
        fullScreen = false
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
            setBackgroundColor(Color.rgb(7, 22, 50))
        }
        root.addView(body)
        setContentView(root)
        // body children are ordered header (0), title (1), progress bar (2), status (3). playUri
        // and downloadDocument insert at index 3, which places media above the status line.
        body.addView(ImmersiveHeader(this), LinearLayout.LayoutParams(MATCH_PARENT, dp(150)))
        label(title, 26)
        activityIndicator = ProgressBar(this).apply {
            visibility = View.GONE
            contentDescription = "Action en cours"
        }
        body.addView(activityIndicator, LinearLayout.LayoutParams(dp(36), dp(36)))
        status = TextView(this).apply {
            setTextColor(Color.rgb(255, 211, 83))
            textSize = 16f
            setPadding(0, dp(12), 0, dp(12))
        }
        body.addView(status)
    }

    /**
     * Appends to body unless a target such as the catalogue or a controls column is given.
     */
    private fun label(text: String, size: Int = 16, target: LinearLayout = body): TextView {
        val view = TextView(this).apply {
            this.text = text
            textSize = size.toFloat()
            setTextColor(Color.WHITE)
            setPadding(0, dp(8), 0, dp(8))
        }
        target.addView(view)
        return view
    }

    /**
     * Registers the field under key, replacing any earlier field with that key. A password field
     * also gets a show/hide button under it.
     */
    private fun input(key: String, title: String, password: Boolean = false, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        label(title)
        val field = EditText(this).apply {
            setSingleLine(true)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            // When password is true it takes precedence over the type argument.
            inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else type
            contentDescription = title
            setPadding(dp(12), 0, dp(12), 0)
            background = GradientDrawable().apply {
                setColor(Color.rgb(16, 39, 77))
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), Color.rgb(78, 99, 130))
            }
        }
        body.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
        fields[key] = field
        if (password) {
            button("Afficher le mot de passe") {
                // Alternates between masked and plain text. The following line puts the cursor
                // back at the end after the switch.
                field.transformationMethod = if (field.transformationMethod is PasswordTransformationMethod)
                    HideReturnsTransformationMethod.getInstance()
                else PasswordTransformationMethod.getInstance()
                field.setSelection(field.text.length)
            }
        }
        return field
    }

    /**
     * Full-width button appended to target. It returns the Button so callers can keep it, though
     * most ignore it.
     */
    private fun button(text: String, target: LinearLayout = body, click: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        minHeight = dp(52)
        setTextColor(Color.rgb(7, 22, 50))
        backgroundTintList = ColorStateList.valueOf(Color.rgb(255, 211, 83))
        target.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setOnClickListener { click() }
    }

    private fun value(key: String) = fields[key]?.text?.toString().orEmpty()

    private fun loginScreen() {
        changingPassword = false
        screen("Se connecter")
        label("Connectez-vous avec votre identifiant et votre mot de passe actuel. Le mot de passe reçu par courriel sert uniquement à la première connexion.")
        // Pre-filled with the identifier saved after the last successful sign-in.
        input("identifier", "Identifiant ou adresse électronique").setText(
            getSharedPreferences("lite-session", MODE_PRIVATE).getString("identifier", "")
        )
        input("password", "Mot de passe", password = true)
        button("Se connecter") {
            // Only the identifier is trimmed. Spaces at the ends of a password are sent as typed.
            val identifier = value("identifier").trim()
            val password = value("password")
            if (identifier.isEmpty() || password.isEmpty()) {
                status.text = "Saisissez vos identifiants."
                return@button
            }
            work({
                api("/api/ketiplay-lite/auth", JSONObject().put("action", "login").put("client", "native").put("identifier", identifier).put("password", password))
            }) {
                // The reply must carry a token and user.login. Both are stored before the next
                // screen is chosen.
                token = it.getString("token")
                saveToken(token)
                getSharedPreferences("lite-session", MODE_PRIVATE).edit().putString("identifier", identifier).apply()
                login = it.getJSONObject("user").getString("login")
                fields["password"]?.text?.clear()
                if (it.getJSONObject("user").optBoolean("mustChangePassword")) passwordScreen() else libraryScreen()
            }
        }
        button("Mot de passe oublié ?") {
            // Password recovery happens in the browser, not in this activity.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/ketiplay-lite/recuperer")))
        }
        button("Demander un compte") { requestScreen() }
        button("Ouvrir un fichier local ou une liste M3U") { chooseLocal() }
    }

    private fun passwordScreen() {
        changingPassword = true
        screen("Sécuriser mon compte")
        label("Le changement du mot de passe initial est obligatoire. Choisissez au moins 12 caractères.")
        input("current", "Mot de passe initial", password = true)
        input("new", "Nouveau mot de passe", password = true)
        input("confirmation", "Confirmer le nouveau mot de passe", password = true)
        button("Enregistrer mon nouveau mot de passe") {
            val currentPassword = value("current")
            val newPassword = value("new")
            // Accepts 12 to 128 characters inclusive that match the confirmation exactly. For
            // example, 11 or 129 characters are rejected before any request. The current password
            // is checked only by the server.
            if (newPassword.length !in 12..128 || newPassword != value("confirmation")) {
                status.text = "Le nouveau mot de passe doit contenir au moins 12 caractères et correspondre à sa confirmation."
                return@button
            }
            work({
                api("/api/ketiplay-lite/auth", JSONObject().put("action", "password").put("client", "native").put("currentPassword", currentPassword).put("newPassword", newPassword))
            }) {
                // The server issues a new token after the change, which replaces and re-encrypts
                // the old one.
                token = it.getString("token")
                saveToken(token)
                changingPassword = false
                libraryScreen()
            }
        }
        button("Se déconnecter") { logout() }
    }

    private fun requestScreen() {
        screen("Demander mon accès")
        input("firstName", "Prénom")
        input("lastName", "Nom")
        input("email", "Adresse électronique", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        input("phone", "Téléphone au format international", type = InputType.TYPE_CLASS_PHONE)
        label("Votre lien avec Orvane Média")
        // The order of these labels must match the codes at the "relationship" line, because the
        // selected position indexes both arrays.
        val relation = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, arrayOf("Prestataire", "Employé", "Non employé", "Autre"))
        }
        body.addView(relation)
        input("relationshipDetail", "Précision (si nécessaire)")
        // This text is fixed when the screen is built. A photo chosen later updates the status
        // line instead. photo survives screen rebuilds because screen() does not reset it.
        label(if (photo == null) "Photo obligatoire · JPEG, PNG ou WebP · 5 Mo maximum" else "Photo sélectionnée")
        button("Choisir ma photo") {
            // Request code 11 sends the picked URI to the photo branch of onActivityResult.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }, 11)
        }
        label("Vos informations servent à créer et gérer votre compte Lite. La photo reste privée. Vous pouvez demander accès, correction ou retrait auprès de la Direction.")
        button("Envoyer la demande") {
            val image = photo
            if (image == null) { status.text = "Sélectionnez votre photo."; return@button }
            // Every input registered on this screen is sent under its key, trimmed. fields holds
            // only this screen's inputs because screen() cleared it.
            val values = fields.mapValues { it.value.text.toString().trim() }.toMutableMap()
            // Maps the spinner position to a code. For example, position 2 ("Non employé") sends
            // "non_employe".
            values["relationship"] = arrayOf("prestataire", "employe", "non_employe", "autre")[relation.selectedItemPosition]
            // signup reads the photo and posts the form on the io thread.
            work({ signup(values, image) }) {
                status.text = it.optString("message", "Votre demande a été transmise.")
                // On success the return button is appended at the bottom of body, below the
                // existing form.
                button("Ma demande est envoyée : revenir à la connexion") { loginScreen() }
            }
        }
        button("Déjà inscrit ? Se connecter") { loginScreen() }
    }

    private fun libraryScreen() {
        changingPassword = false
        screen("Mes médias")
        label("Connecté : $login")
        button("Actualiser mes médias") { refresh(silent = false) }
        button("Ouvrir un fichier local ou une liste M3U") { chooseLocal() }
        button("Se déconnecter") { logout() }
        val search = input("search", "Rechercher dans mes médias")
        // Filtering runs locally on the loaded items, with no request, and always restarts at the
        // first page.
        button("Rechercher") { page = 0; renderItems(search.text.toString()) }
        // A non-null catalogue marks the library as visible for refreshTask and onBackPressed.
        catalogue = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(catalogue)
        refresh(silent = false)
    }

    private fun refresh(silent: Boolean = false) {
        // A silent refresh neither checks nor sets busy and shows no spinner, so polling never
        // blocks a user action.
        work({ api("/api/ketiplay-lite/media") }, silent) {
            val media = it.optJSONArray("media") ?: JSONArray()
            // Compares the serialized arrays. Any change in order, fields or values counts as a
            // change.
            val changed = media.toString() != items.toString()
            items = media
            val active = activeFile
            if (active != null) {
                // Also covers documents, because playRemote sets activeFile before downloading
                // them.
                val stillAuthorised = (0 until items.length()).any { index ->
                    items.getJSONObject(index).optString("filePath") == active
                }
                if (!stillAuthorised) {
                    exitFullscreen()
                    player?.stopPlayback()
                    player?.let { body.removeView(it) }
                    player = null
                    playbackControls?.let { body.removeView(it) }
                    playbackControls = null
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    displayedImage?.let { body.removeView(it) }
                    displayedImage = null
                    activeFile = null
                    status.text = "Ce média a expiré ou son accès a été révoqué."
                }
            }
            // A silent poll rebuilds the list only when the data changed, keeping the current
            // search text and page.
            if (!silent || changed) renderItems(value("search"))
        }
    }

    private fun renderItems(filter: String) {
        val target = catalogue ?: return
        target.removeAllViews()
        if (items.length() == 0) {
            label("Aucun média ne vous a encore été attribué. Les médias apparaîtront ici après attribution par la Direction.", target = target)
            return
        }
        // Keeps items whose name or path contains the filter, ignoring case. An empty filter keeps
        // them all.
        val visibleIndices = (0 until items.length()).filter { index ->
            val item = items.getJSONObject(index)
            "${item.optString("fileName")} ${item.optString("filePath")}".contains(filter, ignoreCase = true)
        }
        // Ceiling division by 20. For example, 41 matches give (41+19)/20 = 3 pages. Zero matches
        // give 0, which is raised to 1.
        val pages = ((visibleIndices.size + 19) / 20).coerceAtLeast(1)
        // Pulls the page back when the filter shrinks the list. For example, page index 2 with
        // only one page left becomes 0.
        page = page.coerceIn(0, pages - 1)
        label("${visibleIndices.size} média(s) · page ${page + 1}/$pages", target = target)
        if (page > 0) button("Page précédente", target) { page -= 1; renderItems(filter) }
        if (page + 1 < pages) button("Page suivante", target) { page += 1; renderItems(filter) }
        // Takes one page of indices. With 45 matches and page 1, this is matches 20 to 39.
        visibleIndices.drop(page * 20).take(20).forEach { index ->
            val item = items.getJSONObject(index)
            val name = item.optString("fileName")
            val file = item.getString("filePath")
            if (!"$name $file".contains(filter, ignoreCase = true)) return@forEach
            // Only items typed "video" get a preview, loaded in the background.
            if (item.optString("type") == "video") {
                val image = ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = "Aperçu de $name"
                }
                target.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, dp(150)))
                // The current generation is captured so that a preview arriving after a screen
                // change is not applied.
                val current = generation
                thumbnails.execute { loadThumbnail(file, current, image, name) }
            }
            label(name, 20, target)
            // Skips blank messages and the literal text "null".
            if (item.optString("message").isNotBlank() && item.optString("message") != "null") label(item.optString("message"), target = target)
            // expiresAt is read as epoch milliseconds and formatted with the device's default date
            // and time style.
            if (!item.isNull("expiresAt")) label("Disponible jusqu’au ${DateFormat.getDateTimeInstance().format(Date(item.getLong("expiresAt")))}", target = target)
            button("Lire · $name", target) { playRemote(item) }
        }
    }

    /**
     * Runs on the thumbnail pool. Every failure, including a non-200 reply or an oversized body,
     * ends in the catch, which only changes the accessibility description.
     */
    private fun loadThumbnail(file: String, generation: Int, image: ImageView, name: String) {
        try {
            val connection = connect("/api/ketiplay-lite/media?action=thumbnail&file=${Uri.encode(file)}")
            val data = try {
                // Turns a non-200 reply into an exception so it reaches the catch below.
                if (connection.responseCode != 200) throw IllegalStateException()
                connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Stops once the body would exceed 2,097,152 bytes (2 × 1024 × 1024).
                        if (output.size() + read > 2_097_152) throw IllegalStateException()
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally { connection.disconnect() }
            // decodeByteArray returns null for undecodable data. The view then simply shows no
            // image.
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            // The parameter generation is compared with the field this.generation. The image must
            // also still be attached to a parent.
            main.post { if (generation == this.generation && image.parent != null) image.setImageBitmap(bitmap) }
        } catch (_: Exception) {
            main.post {
                if (generation == this.generation) {
                    image.contentDescription = "Aperçu temporairement indisponible de $name"
                }
            }
        }
    }

    /**
     * Documents are downloaded and shown or handed to another app. Audio and video are streamed
     * into the in-app player.
     */
    private fun playRemote(item: JSONObject) {
        val file = item.getString("filePath")
        val type = item.optString("type")
        // Set before branching, so a revoked document is also detected by refresh().
        activeFile = file
        if (type != "video" && type != "audio") {
            status.text = "Ouverture du document : préparation du fichier…"
            downloadDocument(file, item.optString("fileName"))
            return
        }
        // An auth round trip runs first. An expired session then leads back to sign-in before any
        // stream is attempted, and the busy guard blocks double taps.
        work({ api("/api/ketiplay-lite/auth") }) {
            activeFile = file
            val uri = Uri.parse("$base/api/ketiplay-lite/media?action=stream&file=${Uri.encode(file)}")
            playUri(uri, true, file)
        }
    }

    /**
     * remote decides whether the bearer header is sent and whether a transcode retry is allowed.
     * file is used for that retry and for the status text.
     */
    private fun playUri(uri: Uri, remote: Boolean, file: String? = null) {
        // Any previous player and its controls are removed first, so only one VideoView exists at
        // a time.
        exitFullscreen()
        player?.stopPlayback()
        player?.let { body.removeView(it) }
        playbackControls?.let { body.removeView(it) }
        playbackControls = null
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val video = VideoView(this)
        player = video
        video.setMediaController(MediaController(this).apply { setAnchorView(video) })
        // Index 3 puts the video just above the status line. The controls go at index 4, directly
        // below it.
        body.addView(video, 3, LinearLayout.LayoutParams(MATCH_PARENT, dp(260)))
        val controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        playbackControls = controls
        body.addView(controls, 4, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        button("Lecture / Pause", controls) { if (video.isPlaying) video.pause() else video.start() }
        button("Plein écran", controls) { enterFullscreen(video) }
        button("Fermer le lecteur", controls) {
            exitFullscreen()
            video.stopPlayback()
            body.removeView(video)
            playbackControls?.let { body.removeView(it) }
            playbackControls = null
            player = null
            activeFile = null
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        video.setOnCompletionListener { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        // Local to this call and captured by the error listener. The retry button calls playUri
        // again, which allows a fresh transcode attempt.
        var transcodeTried = false
        status.text = "Chargement du média…"
        activityIndicator?.visibility = View.VISIBLE
        // A 60-second watchdog reports a stall only if this video is still the current player and
        // has neither started nor reported a duration.
        main.postDelayed({
            if (player === video && !video.isPlaying && video.duration <= 0) {
                activityIndicator?.visibility = View.GONE
                status.text = "Le média tarde à démarrer. Vous pouvez réessayer ou revenir à votre bibliothèque."
            }
        }, 60_000L)
        button("Réessayer la lecture", controls) { playUri(uri, remote, file) }
        button("Revenir à ma bibliothèque", controls) { libraryScreen() }
        video.setOnPreparedListener {
            // Callbacks from a player that has since been replaced are ignored.
            if (player !== video) return@setOnPreparedListener
            activityIndicator?.visibility = View.GONE
            // For example, 125,000 ms gives 125 s, shown as "2:05".
            val seconds = it.duration / 1000
            status.text = "${file?.substringAfterLast('/') ?: "Média local"} · ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
            video.start()
            video.requestFocus()
        }
        video.setOnErrorListener { _, _, _ ->
            if (player !== video) return@setOnErrorListener true
            activityIndicator?.visibility = View.GONE
            // Un flux distant illisible est retenté une seule fois en version transcodée.
            if (remote && file != null && !transcodeTried) {
                transcodeTried = true
                status.text = "Adaptation du format vidéo…"
                video.setVideoURI(
                    Uri.parse("$base/api/ketiplay-lite/media?action=transcode&file=${Uri.encode(file)}"),
                    mapOf("Authorization" to "Bearer $token")
                )
                video.start()
            } else {
                status.text = "La lecture a échoué. Réessayez ; si le problème persiste, reconnectez-vous depuis la bibliothèque."
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not call the completion listener.
            true
        }
        // Remote streams send the token as a header. Local and playlist URIs are opened without
        // one.
        if (remote) video.setVideoURI(uri, mapOf("Authorization" to "Bearer $token")) else video.setVideoURI(uri)
        video.start()
    }

    private fun enterFullscreen(video: VideoView) {
        // Detaching the view destroys its surface and releases its player, so the position is
        // kept and sought again once the view is attached anew.
        val position = video.currentPosition
        (video.parent as? ViewGroup)?.removeView(video)
        // The seek is issued while detached; enterFullscreen relies on the view applying it after
        // it is attached again.
        video.seekTo(position)
        val layout = FrameLayout(this)
        layout.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The content view switches to this frame. root keeps the normal screen for
        // exitFullscreen.
        setContentView(layout)
        fullScreen = true
        // Hides the status and navigation bars. The sticky immersive flag lets them reappear
        // briefly on a swipe.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        video.requestFocus()
    }

    /**
     * Returns at once when not in fullscreen, so callers can call it without checking.
     */
    private fun exitFullscreen() {
        if (!fullScreen) return
        // The same VideoView is moved back to index 3 of body and sought to where it was, so
        // playback continues across the switch; the controls never left body.
        player?.let { val position = it.currentPosition; (it.parent as? ViewGroup)?.removeView(it); it.seekTo(position); body.addView(it, 3, LinearLayout.LayoutParams(MATCH_PARENT, dp(260))) }
        setContentView(root)
        fullScreen = false
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Runs on the io thread with 8-second timeouts and no redirects. Every failure is swallowed,
     * so no dialog appears.
     */
    private fun checkUpdate() = io.execute {
        try {
            val connection = (URL("$base/downloads/ketiplay-lite-android-projector.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = false
            }
            val manifest = try {
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally { connection.disconnect() }
            // Only a manifest versionCode above this build's counts as newer.
            val newer = manifest.optInt("versionCode") > BuildConfig.VERSION_CODE
            // A relative apkUrl, for example "/downloads/app.apk", resolves to an absolute URL on
            // the base host.
            val update = URI(base).resolve(manifest.optString("apkUrl"))
            // Seuls les paquets servis en HTTPS depuis le dossier de téléchargement du site sont proposés.
            if (newer && update.scheme == "https" && update.host in listOf("media-portal.example", "www.media-portal.example") && update.path.startsWith("/downloads/")) main.post {
                // The activity may be closing by the time this post runs, so no dialog is shown
                // then.
                if (!isFinishing) AlertDialog.Builder(this)
                    .setTitle("Mise à jour KetiPlay Lite")
                    .setMessage("Une nouvelle version est disponible : ${manifest.optString("versionName")}")
                    .setPositiveButton("Télécharger") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.toString()))) }
                    .setNegativeButton("Plus tard", null)
                    .show()
            }
        } catch (_: Exception) { }
    }

    /**
     * Request code 12 sends the picked file to the local-file branch of onActivityResult.
     */
    private fun chooseLocal() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "*/*"
        addCategory(Intent.CATEGORY_OPENABLE)
    }, 12)

    /**
     * The task runs on the io thread and returns the cached path and MIME type. The callback runs
     * on the main thread and either shows an image or launches a viewer.
     */
    private fun downloadDocument(file: String, name: String) = work({
        val connection = connect("/api/ketiplay-lite/media?action=stream&file=${Uri.encode(file)}")
        try {
            if (connection.responseCode !in 200..299) {
                throw IllegalArgumentException("Document indisponible ou accès révoqué.")
            }
            val folder = File(cacheDir, "documents").apply { mkdirs() }
            // Builds the extension from the name. For example, "Rapport.PDF" gives "PDF", "notes"
            // has no dot and gives "bin", and "a.tar-gz" gives "targz". It is capped at 10
            // characters.
            val extension = name.substringAfterLast('.', "bin").replace(Regex("[^a-zA-Z0-9]"), "").take(10)
            // A random file name means repeated downloads of the same document never overwrite
            // each other.
            val destination = File(folder, "${UUID.randomUUID()}.$extension")
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Aborts once more than 50 × 1024 × 1024 bytes have been read. The message
                        // reaches the user through friendlyError.
                        if (total > 50L * 1024L * 1024L) throw IllegalArgumentException("Ce document dépasse 50 Mo.")
                        output.write(buffer, 0, read)
                    }
                }
            }
            JSONObject().put("path", destination.absolutePath).put("type", connection.getHeaderField("Content-Type") ?: "application/octet-stream")
        } finally { connection.disconnect() }
    }) {
        val downloaded = File(it.getString("path"))
        if (it.getString("type").startsWith("image/")) {
            // The first pass reads only the dimensions, so the sample size can be chosen before
            // any pixels are loaded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(downloaded.absolutePath, bounds)
            val options = BitmapFactory.Options().apply {
                var factor = 1
                // Doubles the factor until both sides fit within 2048. For example, 5000×3000 goes
                // 1 → 2 (2500 is still too wide) → 4 (1250×750), so inSampleSize is 4.
                while (bounds.outWidth / factor > 2048 || bounds.outHeight / factor > 2048) factor *= 2
                inSampleSize = factor
            }
            val bitmap = BitmapFactory.decodeFile(downloaded.absolutePath, options)
            if (bitmap == null) {
                status.text = "Cette image ne peut pas être affichée."
                return@work
            }
            val image = ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bitmap); contentDescription = name }
            // A newly opened image replaces the previous one at the same place in body.
            displayedImage?.let { body.removeView(it) }
            displayedImage = image
            body.addView(image, 3, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        } else {
            // The URI names the cached file by its file name under an authority built from the
            // package name. The read grant lets the chosen viewer open it.
            val uri = Uri.parse("content://$packageName.documents/${downloaded.name}")
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, it.getString("type"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { startActivity(intent) } catch (_: ActivityNotFoundException) {
                status.text = "Installez une application capable de lire ce type de document."
            }
        }
    }

    @Deprecated("Activity result compatibility for API 21")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // A cancelled picker returns null data, which ends here before the result code is checked.
        val uri = data?.data ?: return
        if (result != RESULT_OK) return
        if (request == 11) { photo = uri; status.text = "Photo sélectionnée. Vous pouvez envoyer votre demande." }
        if (request == 12) {
            // Local playback is not in the server list, so clearing this keeps refresh() from
            // stopping it.
            activeFile = null
            val contentType = contentResolver.getType(uri).orEmpty()
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
            }.orEmpty()
            // A file counts as a playlist by an "mpegurl" MIME type or an .m3u or .m3u8 name,
            // checked without regard to case.
            val isPlaylist = contentType.contains("mpegurl") || name.lowercase(Locale.ROOT).endsWith(".m3u") || name.lowercase(Locale.ROOT).endsWith(".m3u8")
            val isAudioOrVideo = contentType.startsWith("video/") || contentType.startsWith("audio/") ||
                name.substringAfterLast('.', "").lowercase(Locale.ROOT) in listOf("mp4", "mkv", "ts", "mov", "avi", "webm", "mp3", "wav", "flac", "aac", "m4a", "ogg")
            // Local images are read with a 25 × 1024 × 1024 byte cap and decoded with the same
            // power-of-two downsampling as downloaded ones.
            if (!isPlaylist && contentType.startsWith("image/")) {
                // The task has to return a JSONObject, so the bitmap is passed out through this
                // captured variable.
                var bitmap: Bitmap? = null
                work({
                    val data = readBytes(uri, 25 * 1024 * 1024)
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                    val options = BitmapFactory.Options().apply {
                        var factor = 1
                        while (bounds.outWidth / factor > 2048 || bounds.outHeight / factor > 2048) factor *= 2
                        inSampleSize = factor
                    }
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                        ?: throw IllegalArgumentException("Cette image ne peut pas être affichée.")
                    JSONObject()
                }) {
                    screen("Image locale · $name")
                    val image = ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bitmap); contentDescription = name }
                    body.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    button("Revenir") { if (token.isEmpty()) loginScreen() else libraryScreen() }
                }
                return
            }
            // Anything that is neither a playlist, an image nor audio or video goes to an external
            // viewer.
            if (!isPlaylist && !isAudioOrVideo) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentType.ifEmpty { "application/octet-stream" }).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (_: ActivityNotFoundException) {
                    status.text = "Installez une application capable de lire ce type de document."
                }
                return
            }
            if (isPlaylist) work({
                // The playlist is capped at 1024 × 1024 bytes and decoded as UTF-8.
                JSONObject().put("playlist", readBytes(uri, 1024 * 1024).toString(Charsets.UTF_8))
            }) {
                screen("Liste M3U locale")
                // Lines are trimmed, and blank lines and "#" lines are dropped. The 500 limit
                // counts every remaining line, including those later dropped for not being http(s)
                // URLs.
                it.getString("playlist").lineSequence().map(String::trim)
                    .filter { line -> line.isNotBlank() && !line.startsWith("#") }
                    .take(500)
                    .filter { line -> line.startsWith("https://") || line.startsWith("http://") }
                    .forEach { url -> button(url.substringAfterLast('/').take(100)) { playUri(Uri.parse(url), false) } }
                button("Revenir") { if (token.isEmpty()) loginScreen() else libraryScreen() }
            } else playUri(uri, false)
        }
    }

    /**
     * Reads the whole stream into memory. A file of exactly max bytes passes, and one byte more
     * throws. A null stream makes requireNotNull throw.
     */
    private fun readBytes(uri: Uri, max: Int): ByteArray = requireNotNull(contentResolver.openInputStream(uri)).use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer); if (count < 0) break
            if (output.size() + count > max) throw IllegalArgumentException("Le fichier dépasse la taille autorisée.")
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }

    /**
     * Builds a multipart form by hand: one part per text field, then the photo, then the closing
     * boundary.
     */
    private fun signup(values: Map<String, String>, uri: Uri): JSONObject {
        val photoBytes = readBytes(uri, 5 * 1024 * 1024)
        val mime = contentResolver.getType(uri).orEmpty()
        // The MIME type comes from the content resolver and is checked after reading. A type
        // outside the three listed aborts before any request.
        if (mime !in listOf("image/jpeg", "image/png", "image/webp")) throw IllegalArgumentException("Choisissez une photo JPEG, PNG ou WebP.")
        // A random boundary per request makes a clash with the field or photo bytes unlikely.
        val marker = "Lite${UUID.randomUUID()}"
        val connection = connect("/api/ketiplay-lite/requests")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$marker")
        connection.outputStream.use { output ->
            fun text(value: String) = output.write(value.toByteArray())
            values.forEach { (name, value) -> text("--$marker\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n") }
            text("--$marker\r\nContent-Disposition: form-data; name=\"identityPhoto\"; filename=\"identity-photo\"\r\nContent-Type: $mime\r\n\r\n")
            output.write(photoBytes)
            text("\r\n--$marker--\r\n")
        }
        // response() reads the reply, maps errors to exceptions and disconnects.
        return response(connection)
    }

    /**
     * Every request uses a 15-second connect timeout and a 30-second read timeout, and does not
     * follow redirects. The bearer defaults to the current token and is left out when empty.
     */
    private fun connect(path: String, bearer: String = token): HttpURLConnection {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        if (bearer.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
        return connection
    }

    /**
     * Sends a GET when json is null. Otherwise it POSTs the object as a JSON body.
     */
    private fun api(path: String, json: JSONObject? = null, bearer: String = token): JSONObject {
        val connection = connect(path, bearer)
        if (json != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toString().toByteArray()) }
        }
        return response(connection)
    }

    /**
     * On failure the body is read from the error stream. A body that is not JSON becomes an empty
     * object, so the default messages apply.
     */
    private fun response(connection: HttpURLConnection): JSONObject = try {
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val data = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
        if (code !in 200..299) {
            // Only a 401 becomes a SecurityException, which work() treats as an expired session.
            // Other failures become IllegalStateException with the server's "error" text when it
            // has one.
            if (code == 401) throw SecurityException(data.optString("error", "Connexion requise."))
            throw IllegalStateException(data.optString("error", "Le service est momentanément indisponible."))
        }
        data
    } finally { connection.disconnect() }

    private fun work(task: () -> JSONObject, silent: Boolean = false, done: (JSONObject) -> Unit) {
        // A non-silent call made while another is running is dropped with no message.
        if (!silent && busy) return
        if (!silent) busy = true
        // Captured on the main thread so the callback can tell whether the screen has changed
        // since.
        val scope = generation
        if (!silent) {
            status.text = "Veuillez patienter…"
            activityIndicator?.visibility = View.VISIBLE
        }
        io.execute {
            try {
                val result = task()
                main.post {
                    // busy is cleared even for a stale result, so the next screen's first action
                    // is not blocked.
                    if (!silent) busy = false
                    if (!isFinishing && scope == generation) {
                        if (!silent) { status.text = ""; activityIndicator?.visibility = View.GONE }
                        done(result)
                    }
                }
            } catch (error: Exception) {
                main.post {
                    if (!silent) busy = false
                    if (!isFinishing && scope == generation) {
                        // Signs out only when a token is held. A wrong password during sign-in,
                        // with no token yet, just shows the message.
                        if (error is SecurityException && token.isNotEmpty()) {
                            token = ""; saveToken(""); loginScreen()
                        }
                        activityIndicator?.visibility = View.GONE
                        status.text = friendlyError(error)
                    }
                }
            }
        }
    }

    /**
     * Order matters. Credential wording is checked before the generic session message, and an
     * IllegalArgumentException shows its own message, which is how the size-limit texts reach the
     * user.
     */
    private fun friendlyError(error: Exception) = when {
        error is SecurityException && (error.message?.contains("credential", true) == true || error.message?.contains("identifiant", true) == true) -> "Identifiant ou mot de passe incorrect. Vérifiez la saisie ou utilisez Mot de passe oublié."
        error is SecurityException -> "Votre session a expiré. Connectez-vous avec votre mot de passe actuel."
        error is IOException -> "La connexion au serveur a été interrompue. Vérifiez votre réseau, puis réessayez."
        error is IllegalArgumentException -> error.message ?: "Vérifiez les informations saisies."
        // Matches a server error mentioning an existing request, in English or French, and shows
        // the duplicate-request text.
        error.message?.contains("already", true) == true || error.message?.contains("déjà", true) == true -> "Une demande existe déjà pour cette adresse. Attendez sa validation ou utilisez Mot de passe oublié."
        else -> "Cette action n’a pas pu être terminée. Réessayez ; si le problème persiste, contactez la Direction."
    }

    private fun logout() {
        val oldToken = token
        // The old token is passed explicitly because the field is cleared on the next line, before
        // this call runs. Failures are ignored.
        io.execute { try { if (oldToken.isNotEmpty()) api("/api/ketiplay-lite/auth", JSONObject().put("action", "logout"), oldToken) } catch (_: Throwable) { } }
        // Signs out locally at once, without waiting for the server.
        token = ""; saveToken(""); loginScreen()
    }

    /**
     * The Android Keystore provider is loaded with a null parameter before use.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun ensureKey(): KeyStore {
        val store = keyStore()
        // The RSA key pair is created only once, the first time it is needed. Its self-signed
        // certificate is valid for 25 years from creation.
        if (!store.containsAlias("ketiplay-lite-session")) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 25) }
            val spec = KeyPairGeneratorSpec.Builder(this)
                .setAlias("ketiplay-lite-session")
                .setSubject(X500Principal("CN=KetiPlay Lite"))
                .setSerialNumber(BigInteger.ONE).setStartDate(start.time).setEndDate(end.time).build()
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply { initialize(spec) }.generateKeyPair()
        }
        return store
    }
    private fun saveToken(tokenValue: String) {
        val preferences = getSharedPreferences("lite-session", MODE_PRIVATE)
        // An empty token deletes the stored value instead of encrypting it.
        if (tokenValue.isEmpty()) { preferences.edit().remove("encrypted-token").apply(); return }
        try {
            val store = ensureKey()
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, store.getCertificate("ketiplay-lite-session").publicKey)
            preferences.edit().putString("encrypted-token", Base64.encodeToString(cipher.doFinal(tokenValue.toByteArray()), Base64.NO_WRAP)).apply()
        } catch (_: Exception) { preferences.edit().remove("encrypted-token").apply() }
    }
    /**
     * Decrypts with the private key from the Keystore. A missing value or any failure gives an
     * empty token, which means signed out.
     */
    private fun loadToken(): String = try {
        val encrypted = getSharedPreferences("lite-session", MODE_PRIVATE).getString("encrypted-token", null) ?: ""
        if (encrypted.isEmpty()) "" else Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.DECRYPT_MODE, ensureKey().getKey("ketiplay-lite-session", null))
        }.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    } catch (_: Exception) { "" }

    @Deprecated("Activity back navigation compatibility for API 21")
    override fun onBackPressed() {
        // Back first leaves fullscreen, then closes an open player. Only on the library or
        // password screen does it fall to the default handling; elsewhere it goes to sign-in or
        // the library, depending on the token.
        if (fullScreen) { exitFullscreen(); return }
        if (player != null) { player?.stopPlayback(); player?.let { body.removeView(it) }; player = null; activeFile = null; playbackControls?.let { body.removeView(it) }; playbackControls = null; window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } else if (catalogue != null || changingPassword) super.onBackPressed() else if (token.isEmpty()) loginScreen() else libraryScreen()
    }
}
