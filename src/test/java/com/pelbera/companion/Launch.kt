/*
 * Drives the main screen headless. It optionally sets the next clock alarm from the "alarm" system
 * property, opens MainActivity and prints the screen. It then fills the three settings fields from
 * same-named properties, presses save and prints the status line once the sync ends. Fields whose
 * property is unset keep what the screen already shows.
 */
package com.pelbera.companion

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start on Robolectric (see README); Surefire's default patterns leave it out of `mvn test`. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("alarm")?.let { setAlarm(app, it) }
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(screen.window.decorView)
        for ((id, key) in listOf(R.id.podIp to "podIp", R.id.workerUrl to "workerUrl", R.id.token to "token")) {
            System.getProperty(key)?.let { screen.findViewById<EditText>(id).setText(it) }
        }
        screen.findViewById<Button>(R.id.save).performClick()
        println(awaitSync(screen.findViewById(R.id.status)))
    }

    /**
     * Walks the view tree depth-first. Each TextView, EditText and Button included, prints as
     * "hint: text", or as its text alone when listOfNotNull drops a null hint.
     */
    private fun show(view: View) {
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        else if (view is TextView) println(listOfNotNull(view.hint, view.text).joinToString(": "))
    }
}
