/*
 * Application entry: sets up the key-value store and the shared network client before any screen
 * runs.
 */
package com.zalbebex.taxlog

import android.app.Application
import com.zalbebex.taxlog.net.http.NetworkManager
import com.zalbebex.taxlog.util.MMKVStore

class TaxLogApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
        NetworkManager.init(this)
    }
}
