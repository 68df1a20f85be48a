package com.teldefen.fixle

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, not a test: opens the app as the phone's launcher does, under Robolectric, and
 * prints what its first screen shows. Run by the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class MDILauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        launch.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        println("── ${activity.title} · ${cls.simpleName} ──")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        val name = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else null
        when {
            v is TextView && name != null -> println("[$name] ${v.text}")
            v is ImageView && name != null -> println("[$name] image ${v.drawable?.intrinsicWidth}x${v.drawable?.intrinsicHeight}")
            v is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
