// Stand-in for Yandex AppMetrica, an analytics service that is not rebuilt here. The served
// library (com.yandex.android:mobmetricalib) refuses the placeholder API key that Yandex.kt
// ships, and no key is made up for it; this stand-in sends nothing.
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    fun activate(context: Context, config: YandexMetricaConfig) {}

    fun enableActivityAutoTracking(application: Application) {}
}
