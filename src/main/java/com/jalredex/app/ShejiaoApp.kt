/*
 * Initializes Api at process start and loads MediaLimits on a separate thread.
 */
package com.jalredex.app

import android.app.Application
import com.jalredex.app.api.Api

class ShejiaoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Api.init(this)
        Thread { MediaLimits.ensureLoaded() }.start()
    }
}
