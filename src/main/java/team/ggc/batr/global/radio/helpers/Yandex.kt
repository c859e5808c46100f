/*
 * Activates the YandexMetrica SDK with API_KEY on the application context and turns on automatic
 * activity tracking. Nothing is reported until Init is called.
 */
package team.ggc.batr.global.radio.helpers

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import team.ggc.batr.global.radio.App

class Yandex {

    companion object {
        val API_KEY = "YOUR_YANDEX_API_KEY"
        val metrika = Yandex()
    }

    fun Init() {
        val config = YandexMetricaConfig.newConfigBuilder(API_KEY).build()
        YandexMetrica.activate(App.ctx, config)
        YandexMetrica.enableActivityAutoTracking(App.ctx)
    }
}
