// The start of the app with Robolectric as its Android host (the README's run command): the host
// application puts the stand-ins in place, then MainActivity starts, loads, and its screen is
// written to target/aurora-start.png.
package io.github.quatetix.contacts.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import io.github.quatetix.contacts.ContactsModel
import io.github.quatetix.contacts.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[ContactsModel::class.java]
        for (attempt in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.loading) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/aurora-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity started: ${model.people.size} contacts, ${model.books.size} address books; screen in target/aurora-start.png")
    }
}
