/*
 * Copies the bundled rule-set files from assets into a rulesets directory under filesDir. A file
 * is rewritten only when it is missing or its SHA-256 differs from the asset's. ensureDir calls
 * extractOne once per name and turns any failure into a trace and a null result.
 */
package com.belnetix.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * 把 assets/rulesets/ 中的 .srs 文件同步到 `filesDir/rulesets/`。
 *
 * 提取策略：
 *  - 文件不存在 → 直接写
 *  - 文件存在但 SHA256 与 asset 一致 → 跳过
 *  - SHA256 不一致 → 覆写
 *  - 任意异常 → 打 trace，返回 null
 */
object RuleSetStore {
    private const val ASSET_DIR = "rulesets"
    private val FILE_NAMES = listOf("geosite-cn.srs", "geoip-cn.srs")

    /**
     * 同步 asset 到 filesDir/rulesets/，返回 rulesets 目录绝对路径；出错返回 null。
     */
    fun ensureDir(context: Context): String? {
        return try {
            val dir = File(context.filesDir, ASSET_DIR).apply { if (!exists()) mkdirs() }
            for (name in FILE_NAMES) {
                // A throw on one file skips the files after it and makes the whole call return
                // null.
                extractOne(context, dir, name)
            }
            dir.absolutePath
        } catch (t: Throwable) {
            StartTrace.fail("ruleset_extract", t)
            null
        }
    }

    private fun extractOne(context: Context, dir: File, name: String) {
        val assetBytes = context.assets.open("$ASSET_DIR/$name").use { it.readBytes() }
        val assetHash = sha256Hex(assetBytes)
        val target = File(dir, name)
        // A missing target or a hash mismatch triggers a write. The existing file is read in full
        // to hash it.
        val needWrite = if (!target.isFile) true else sha256Hex(target.readBytes()) != assetHash
        if (!needWrite) return

        // 先写到同名 .tmp 再 rename，避免读到写了一半的文件。
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(assetBytes)
        // If the rename fails, the temp file is copied over the target and then deleted.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        StartTrace.mark("ruleset_extract", "$name ${assetBytes.size}B sha256=${assetHash.take(12)}")
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        // Each byte becomes two lowercase hex digits, so the result is 64 characters long. The
        // trace keeps only the first 12.
        for (b in digest) sb.append("%02x".format(b))
        return sb.toString()
    }
}
