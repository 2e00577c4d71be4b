package com.belnetix.app

import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.belnetix.app.data.StartTrace
import com.belnetix.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * README's start command (not part of `mvn test`): boots the app from the manifest under Robolectric with the
 * stand-ins of stubs/ running, launches MainActivity and prints what the screen and its options menu show,
 * then the start trace.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitUntil(3_000) { false }
        println("==== ${activity.title}")
        texts(activity.window.decorView).forEach { println(it) }
        println("==== Menu")
        // The overflow items are not views: fill a menu as the action bar does.
        val menu = PopupMenu(activity, activity.window.decorView).menu
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.forEach { println(it.title) }
        println("==== StartTrace")
        println(StartTrace.readLog(RuntimeEnvironment.getApplication()))
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(v.text.ifBlank { v.hint }?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }
}
