package live.stream.trivia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * The start command, not a test (its name doesn't match surefire's *Test): starts the server
 * stand-in, launches the manifest's launcher activity (RouteActivity, with QApp as the
 * Application) under Robolectric, follows the activities it starts, prints the screen that shows
 * and its texts, and writes a PNG of it where Robolectric's native graphics runs (x86_64: the
 * pom's launch-screenshot profile, switched on by -Dlaunch, sets robolectric.graphicsMode=NATIVE).
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = System.getProperty("launcher.activity")?.takeIf { it.isNotBlank() }
            ?: app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        var activity: Activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java),
            Intent(main).setClassName(app, name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Follow the screens a router starts, as the system would.
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        val out = StringBuilder("=== ${app.packageName} / ${activity.javaClass.name} (${root.width}x${root.height})\n")
        dump(root, 0, out)
        print(out)
        val dir = File(System.getProperty("launcher.out", "target/launcher")).apply { mkdirs() }
        File(dir, "screen.txt").writeText(out.toString())
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("=== no screenshot: Robolectric's native graphics has no library for ${System.getProperty("os.arch")}")
            return
        }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(dir, "screen.png")
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${png.absolutePath} (${png.length()} bytes)")
    }

    private fun dump(v: View, depth: Int, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val text = when (v) {
            is Toolbar -> v.title?.let { "title=\"$it\"" }
            is TextInputLayout -> v.hint?.let { "hint=\"$it\"" }
            is TextView -> v.text?.takeIf { it.isNotEmpty() }?.let { "\"$it\"" } ?: v.hint?.let { "hint=\"$it\"" }
            else -> null
        }
        if (text != null) out.append("  ".repeat(depth)).append(v.javaClass.simpleName).append(' ').append(text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
    }
}
