package com.belnetix.app

import standin.PanelServer

/**
 * Test Application: starts the panel stand-in and caches an entry pool that points at it, before
 * [DianApp.onCreate] runs EntryTransport.init, so the bundled entry lines are never dialled.
 */
class StandInApp : DianApp() {
    override fun onCreate() {
        PanelServer.start()
        getSharedPreferences("dianlian_entry_pool", MODE_PRIVATE).edit()
            .putString("pool_json", PanelServer.entryPoolJson(2)).commit()
        super.onCreate()
    }
}
