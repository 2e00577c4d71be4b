package com.belnetix.app.data

import com.belnetix.app.awaitUntil
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PanelServer

@RunWith(RobolectricTestRunner::class)
class EntryTransportTest {
    /** EntryTransport reads its cached pool and syncs once per process; tests share one process, so start it afresh. */
    private fun restartTransport() {
        fun field(name: String) = EntryTransport::class.java.getDeclaredField(name).apply { isAccessible = true }
        awaitUntil { !(field("syncInFlight").get(null) as AtomicBoolean).get() }
        field("appContext").set(null, null)
        field("sticky").set(null, null)
        field("syncedThisRun").set(null, false)
    }

    @Test fun liveEntryWinsAndStaysAndNewerPoolReplacesIt() = runBlocking<Unit> {
        PanelServer.reset()
        val dead = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) // accepts, then hangs up
        val deadHits = AtomicInteger()
        thread(isDaemon = true) { runCatching { while (true) dead.accept().close().also { deadHits.incrementAndGet() } } }
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("dianlian_entry_pool", 0)
        val entry = """{"name":"%s","host":"app.panel.example","ip":"127.0.0.1","port":%d}"""
        prefs.edit().putString("pool_json", """{"version":5,"entries":[${entry.format("dead", dead.localPort)},${entry.format("live", 443)}]}""").commit()
        restartTransport()
        EntryTransport.init(app)
        PanelServer.entriesJson = """{"version":9,"entries":[${entry.format("bad", 0)}]}"""

        ApiClient.fetchCommConfig()
        assertTrue(awaitUntil { deadHits.get() > 0 && PanelServer.requestCount("app.panel.example/entries.json") > 0 })
        val hits = deadHits.get()
        ApiClient.fetchCommConfig() // the live line is kept: the dead one is not tried again
        assertEquals(hits, deadHits.get())

        // the invalid list was ignored, so the next contact syncs again and takes the newer one
        PanelServer.entriesJson = PanelServer.entryPoolJson(9)
        assertTrue(awaitUntil {
            runBlocking { ApiClient.fetchCommConfig() }
            prefs.getString("pool_json", null) == PanelServer.entryPoolJson(9)
        })
        ApiClient.fetchCommConfig() // the new pool has no dead line
        assertEquals(hits, deadHits.get())
        dead.close()
    }

    @Test fun downloadCutMidwayFailsWithoutASecondCopy() = runBlocking<Unit> {
        PanelServer.reset()
        restartTransport()
        EntryTransport.init(RuntimeEnvironment.getApplication())
        fun download(cut: Boolean) = ByteArrayOutputStream().also { out ->
            PanelServer.cutDownloads = if (cut) 1 else 0
            runBlocking { EntryTransport.downloadTo("https://app.panel.example/app.apk", "t", out) { _, _ -> } }
        }.toByteArray()
        // first through the race, then on the line it made sticky
        repeat(2) {
            val e = runCatching { download(cut = true) }.exceptionOrNull()
            assertTrue("$e", e is ApiException && e.message!!.startsWith("网络连接失败"))
        }
        assertArrayEquals(PanelServer.apk, download(cut = false))
    }
}
