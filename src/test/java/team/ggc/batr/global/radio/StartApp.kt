/*
 * Follows the chain of started activities from the launch intent until one starts nothing. It then
 * runs the main looper for a while and draws the last window into a bitmap that is written as a
 * PNG.
 */
package team.ggc.batr.global.radio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric: the manifest's launcher activity through the real App,
 * then each activity that it opens, as the system would; the last one's screen is left in
 * target/screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Null when the manifest has no launcher activity; the loop then never runs and reading
        // the lateinit activity throws.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var activity: Activity
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // The intent that the activity just built started, or null once none was started,
            // which ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
        // Time for what the screen loads
        repeat(50) { idle(); Thread.sleep(20) }

        val screen = activity.window.decorView
        // The decor view has its size from the layout pass in setup; a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The quality of 100 does not matter for PNG, which is lossless.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} is on the screen: target/screen.png")
    }
}
