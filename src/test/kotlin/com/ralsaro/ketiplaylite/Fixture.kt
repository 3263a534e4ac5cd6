package com.ralsaro.ketiplaylite

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import stubs.phone.Phone

/** A fresh copy of the portal stand-in's sample data, which a test may edit. */
fun sampleData(): File = Files.createTempDirectory("portal").toFile().also { File("stubs/portal/data").copyRecursively(it) }

/** Edits users.json in the data folder, as the portal's staff would while the app runs. */
fun File.editUsers(change: (JSONArray) -> Unit) {
    // The whole file is rewritten. change edits the array in place.
    val users = JSONArray(File(this, "users.json").readText())
    change(users)
    File(this, "users.json").writeText(users.toString())
}

/**
 * tap settles, so the next screen is ready when this returns.
 */
fun Phone.signIn(identifier: String, password: String) {
    type("Identifiant ou adresse électronique", identifier)
    type("Mot de passe", password)
    tap("Se connecter")
}
