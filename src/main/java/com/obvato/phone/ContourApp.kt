package com.obvato.phone

import android.app.Application

/** Процесс-скоуп: модель создаётся вместе с приложением. */
class ContourApp : Application() {
    lateinit var model: AppModel
        private set

    override fun onCreate() {
        super.onCreate()
        // Reading model before this line throws UninitializedPropertyAccessException.
        model = AppModel(this)
    }
}
