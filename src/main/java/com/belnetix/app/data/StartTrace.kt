/*
 * Records timestamped diagnostic lines in an in-memory ring and, once init has set a path under
 * filesDir, also appends each line to a log file that is trimmed when it grows past 512KB. mark
 * formats a line with formatTraceLine, adds it to the ring, then hands it to appendToFile; fail
 * and the crash handler from installRecorder both go through mark. readLog prefers the file's text
 * and falls back to the ring, while clear empties both. One shared lock serializes appending,
 * trimming and deleting the file.
 */
package com.belnetix.app.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 启动/连接诊断的共享打点（内存 ring + 文件日志）。
 *
 * 文件日志策略：
 * - 文件路径：[android.content.Context.getFilesDir]/start-trace.log
 * - 每条打点同步追加到文件。
 * - 超过 [FILE_MAX_BYTES]（512KB）时原地裁剪：读出文本，仅保留最新约 [FILE_KEEP_BYTES]（256KB）
 *   后写回（读→裁剪→重写整份）。
 * - 未调用 [init] 前，[mark] 只写入内存 ring。
 */
object StartTrace {
    private const val FILE_NAME = "start-trace.log"

    /** 文件超过此大小即触发裁剪（512KB）。 */
    private const val FILE_MAX_BYTES = 512 * 1024

    /** 裁剪后保留的最新字节数（256KB，从文件尾部向前取整行）。 */
    private const val FILE_KEEP_BYTES = 256 * 1024

    private val ring = TraceRing()

    /**
     * Guards every file write and delete so a trim's read-then-rewrite cannot interleave with
     * another append.
     */
    private val lock = Any()

    /**
     * Stays null until init succeeds, and appendToFile skips the disk while it is null.
     */
    @Volatile
    private var traceFile: File? = null

    @Volatile
    private var recorderInstalled = false

    /**
     * 将日志文件路径指向 filesDir。重复调用无害。
     */
    fun init(context: Context) {
        // Once a path is set, later calls keep it even if given a different context.
        if (traceFile != null) return
        // If filesDir throws or is null, traceFile stays unset and later marks go only to the
        // ring.
        val dir = try {
            context.filesDir
        } catch (_: Throwable) {
            null
        } ?: return
        traceFile = File(dir, FILE_NAME)
    }

    fun mark(stage: String, detail: String = "") {
        val line = formatTraceLine(System.currentTimeMillis(), stage, detail)
        ring.add(line)
        appendToFile(line)
    }

    fun fail(stage: String, t: Throwable) {
        // For example, stage "connect" with an IOException saying "timeout" logs "[connect FAIL]
        // java.io.IOException: timeout"; trim drops the trailing space when the message is null.
        mark("$stage FAIL", "${t.javaClass.name}: ${t.message.orEmpty()}".trim())
    }

    /** 内存快照，按时间升序。 */
    fun snapshot(): List<String> = ring.snapshot()

    /**
     * 读取完整日志文本：优先文件全文；若文件不存在、不可读或为空白则回退内存 [snapshot]。
     */
    fun readLog(context: Context): String {
        init(context)
        val fromFile = traceFile?.let { file ->
            try {
                if (file.exists()) file.readText() else null
            } catch (_: Throwable) {
                null
            }
        }
        // An empty or blank file falls back to the ring joined with newlines.
        if (!fromFile.isNullOrBlank()) return fromFile
        return ring.snapshot().joinToString("\n")
    }

    /**
     * 清空内存 ring 与日志文件；无文件时仅清 ring。
     */
    fun clear(context: Context) {
        init(context)
        ring.clear()
        val file = traceFile ?: return
        synchronized(lock) {
            try {
                if (file.exists()) file.delete()
            } catch (_: Throwable) {
            }
        }
    }

    fun installRecorder(context: Context) {
        if (recorderInstalled) return
        // The flag is set before installing, so a later call returns early and does not wrap the
        // handler a second time.
        recorderInstalled = true
        init(context)
        try {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    mark(
                        "UNCAUGHT",
                        "thread=${thread.name} ${throwable.javaClass.name}: ${throwable.message.orEmpty()}".trim(),
                    )
                } catch (_: Throwable) {
                }
                // Forwards to the previously installed handler so its crash handling still runs
                // after the line is recorded.
                previous?.uncaughtException(thread, throwable)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * 追加一行到日志文件；超过 [FILE_MAX_BYTES] 时先原地裁剪。
     * 磁盘异常时静默忽略，该行仅保留在内存 ring 中。
     */
    private fun appendToFile(line: String) {
        val file = traceFile ?: return
        synchronized(lock) {
            try {
                // The size is checked before appending, so the file can exceed the limit by one
                // line until the next mark.
                if (file.length() > FILE_MAX_BYTES) {
                    file.writeText(trimToTail(file.readText(), FILE_KEEP_BYTES))
                }
                file.appendText(line + "\n")
            } catch (_: Throwable) {
            }
        }
    }
}

/**
 * 单条打点格式化：`HH:mm:ss.SSS [STAGE] detail`；detail 为空时省略后缀。
 * stage 可含 `FAIL` 等后缀，由调用方在 stage 名里拼好。
 */
fun formatTraceLine(epochMs: Long, stage: String, detail: String): String {
    // Uses the default time zone, giving lines like "12:03:04.567 [boot] ok".
    val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(epochMs))
    return if (detail.isEmpty()) "$ts [$stage]" else "$ts [$stage] $detail"
}

/**
 * 保留文本尾部不超过 [maxBytes] 字节的内容（UTF-8）：在换行边界处对齐，
 * 超出 [maxBytes] 的旧行从开头丢弃。最后一行即使超过 [maxBytes] 也会整行保留，避免结果为空。
 * 保留行仍为原样 UTF-8 文本，不跨行重排编码。
 */
fun trimToTail(text: String, maxBytes: Int): String {
    if (text.toByteArray(Charsets.UTF_8).size <= maxBytes) {
        return text
    }
    val lines = text.split('\n')
    val kept = ArrayDeque<String>()
    var total = 0
    for (i in lines.indices.reversed()) {
        val line = lines[i]
        // The +1 counts the newline that joins this line to the next.
        val size = line.toByteArray(Charsets.UTF_8).size + 1
        // The newest line is always kept, even if it is larger than maxBytes. Example with
        // maxBytes 10 and text "aaaa\nbbbb\ncc": sizes from the end are 3, 5 and 5, giving totals
        // 3, 8, then 13 > 10, so the result is "bbbb\ncc".
        if (kept.isNotEmpty() && total + size > maxBytes) {
            break
        }
        kept.addFirst(line)
        total += size
    }
    return kept.joinToString("\n")
}
