/*
 * Starts MainActivity with an identifier already saved in the lite-session preferences. It then
 * checks the first screen: the header with the logo and app name, the sign-in title below it, and
 * the identifier field filled from the saved value.
 */
package com.ralsaro.ketiplaylite

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnLoginUnderHeaderWithRememberedIdentifier() {
        RuntimeEnvironment.getApplication().getSharedPreferences("lite-session", Context.MODE_PRIVATE)
            .edit().putString("identifier", "camille").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The content root's first child wraps a column whose child 0 is the header and child 1
        // the title. A view added above them breaks these casts.
        val body = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
        val header = body.getChildAt(0) as ImmersiveHeader
        assertEquals("KetiPlay Lite", header.contentDescription)
        assertNotNull(header.drawable)
        assertEquals("Se connecter", (body.getChildAt(1) as TextView).text)
        assertEquals("camille", (0 until body.childCount).map(body::getChildAt).filterIsInstance<EditText>().first().text.toString())
    }
}
