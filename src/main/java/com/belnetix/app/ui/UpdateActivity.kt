/*
 * Shows an update prompt driven entirely by Intent extras, then fetches, verifies and installs the
 * new APK on request. onCreate reads the extras, binds the views and wires the two buttons; a
 * forced update hides [稍后] and makes Back close the app. download runs in lifecycleScope: it
 * streams the file and hashes it on the IO dispatcher, posts progress back to the main thread, and
 * then either shows an error or hands the file to install. The button stays disabled while a
 * download runs.
 */
package com.belnetix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.belnetix.app.R
import com.belnetix.app.data.ApiException
import com.belnetix.app.data.AppLocale
import com.belnetix.app.data.EntryTransport
import com.belnetix.app.data.UPDATE_SNOOZE_MS
import com.belnetix.app.data.UpdateGate
import com.belnetix.app.data.UpdateStore
import com.belnetix.app.data.downloadPercent
import com.belnetix.app.data.mbText
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 更新提示页（由 UpdateGate 打开）：显示版本与说明；[更新] 下载 APK 到 cacheDir/update/，
 * 校验 SHA-256 后交给系统安装器。非强制时 [稍后] 暂缓 [UPDATE_SNOOZE_MS]；强制时没有 [稍后]，返回键退出应用。
 */
class UpdateActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any click listener can fire, so download and showProgress can
     * use them directly.
     */
    private lateinit var progress: ProgressBar
    private lateinit var message: TextView
    private lateinit var updateButton: Button

    override fun attachBaseContext(newBase: Context) {
        // Strings loaded by getString here come from the context returned by AppLocale.wrap.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        // A missing extra counts as not forced, so the Later button stays usable.
        val forced = intent.getBooleanExtra(EXTRA_FORCED, false)
        findViewById<TextView>(R.id.updateTitle).text =
            getString(R.string.update_title_fmt, intent.getStringExtra(EXTRA_LATEST_NAME).orEmpty())
        findViewById<TextView>(R.id.updateNotes).text = intent.getStringExtra(EXTRA_NOTES).orEmpty()
        progress = findViewById(R.id.updateProgress)
        message = findViewById(R.id.updateMessage)
        updateButton = findViewById(R.id.updateNowButton)
        updateButton.setOnClickListener { download() }

        val later = findViewById<Button>(R.id.updateLaterButton)
        if (forced) {
            later.visibility = View.GONE
            // 强制更新：返回键直接离开应用。
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                // finishAffinity finishes every activity in this task, not just this page.
                override fun handleOnBackPressed() = finishAffinity()
            })
        } else {
            later.setOnClickListener {
                // Stores an absolute wall-clock deadline, for example now plus UPDATE_SNOOZE_MS,
                // rather than a duration.
                UpdateStore.get(this).snoozeUntilMs = System.currentTimeMillis() + UPDATE_SNOOZE_MS
                finish()
            }
        }
    }

    /** 下载 → 校验 → 安装；失败或校验不符时提示并允许重试。 */
    private fun download() {
        // Without a URL the tap does nothing; returning before the button is disabled leaves the
        // screen unchanged.
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        // sha256Hex produces lowercase hex, so the expected value is lowercased with Locale.ROOT
        // to compare equal regardless of the device locale.
        val expected = intent.getStringExtra(EXTRA_SHA256).orEmpty().lowercase(Locale.ROOT)
        // Disabled until the coroutine finishes, so a second tap cannot start another download
        // into the same file.
        updateButton.isEnabled = false
        message.text = ""
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        // Always the same path; outputStream truncates any earlier update.apk, so a retry starts
        // from an empty file.
        val file = File(File(cacheDir, "update").apply { mkdirs() }, APK_NAME)
        lifecycleScope.launch {
            val error: String? = try {
                // Network and hashing both block, so they run on IO; the progress callback
                // therefore arrives off the main thread and is posted back with runOnUiThread.
                val digest = withContext(Dispatchers.IO) {
                    file.outputStream().use { out ->
                        EntryTransport.downloadTo(url, UpdateGate.UA, out) { read, total ->
                            runOnUiThread { showProgress(read, total) }
                        }
                    }
                    // Hashing starts only after use has closed the output stream, so every written
                    // byte is on disk.
                    sha256Hex(file)
                }
                if (digest == expected) null else {
                    // A file that fails verification is removed so it can never be installed.
                    file.delete()
                    getString(R.string.update_sha_mismatch)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example when the activity is destroyed, ends
                // the coroutine instead of falling into the generic catch and updating views.
                throw e
            } catch (e: ApiException) {
                e.message
            } catch (e: Exception) {
                getString(R.string.update_download_failed)
            }
            // Runs for both outcomes, so a failure leaves the button enabled for a retry.
            progress.visibility = View.GONE
            updateButton.isEnabled = true
            if (error != null) message.text = error else install(file)
        }
    }

    private fun showProgress(read: Long, total: Long) {
        val pct = downloadPercent(read, total)
        // A negative percentage keeps the bar indeterminate; the downloaded megabytes are still
        // shown.
        progress.isIndeterminate = pct < 0
        if (pct >= 0) progress.progress = pct
        message.text = getString(R.string.update_downloaded_fmt, mbText(read))
    }

    private fun install(apk: File) {
        // The installer cannot read cacheDir directly, so the file is exposed through a content
        // URI with a read grant, and AUTHORITY must match the declared provider.
        val uri = FileProvider.getUriForFile(this, AUTHORITY, apk)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun sha256Hex(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // 32 digest bytes become 64 lowercase hex characters, two per byte.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val EXTRA_FORCED = "update_forced"
        const val EXTRA_LATEST_NAME = "update_latest_name"
        const val EXTRA_NOTES = "update_notes"
        const val EXTRA_URL = "update_url"
        const val EXTRA_SHA256 = "update_sha256"

        private const val AUTHORITY = "com.belnetix.app.fileprovider"
        private const val APK_NAME = "update.apk"
    }
}
