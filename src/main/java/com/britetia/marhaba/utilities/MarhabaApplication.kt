/*
 * Installs MultiDex as soon as the base context is attached, before the application's onCreate
 * runs.
 */
package com.britetia.marhaba.utilities

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

class MarhabaApplication : Application() {

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    MultiDex.install(this)
  }

}
