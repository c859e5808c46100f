/*
 * Publishes the Application through ctx, then opens Paper storage and initializes the Rate and
 * Yandex helpers before any other code uses them.
 */
package team.ggc.batr.global.radio

import android.app.Application
import android.util.Log
import io.paperdb.Paper
import team.ggc.batr.global.radio.helpers.Rate
import team.ggc.batr.global.radio.helpers.Yandex

class App : Application() {

    companion object {
        lateinit var ctx: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        ctx = this

        try {
            Paper.init(this)

            Rate.myApp.Init()
            Yandex.metrika.Init()
        } catch (e: RuntimeException) {
            Log.e("APP ERROR", "Something went wrong with initialization of App.CTX")
        }
    }
}
