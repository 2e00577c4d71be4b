/*
 * Checks the start trace: the three start marks appear in order, trimToTail keeps only whole
 * newest lines within a byte budget, and readLog and clear act on both the file and the in-memory
 * copy.
 */
package com.belnetix.app

import com.belnetix.app.data.StartTrace
import com.belnetix.app.data.trimToTail
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startWritesTraceMarksInOrder() {
        val log = StartTrace.readLog(app)
        // lastIndexOf picks the most recent run's marks, so older runs earlier in the log cannot
        // satisfy the order check.
        val at = listOf("[app_attach]", "[app_create]", "[app_create_end]").map { log.lastIndexOf(it) }
        assertTrue(log, at[0] >= 0 && at[0] < at[1] && at[1] < at[2])
    }

    @Test
    fun trimToTailKeepsWholeNewestLinesWithinBudget() {
        // The whole string is 12 bytes; dropping "abc\n" leaves 8, which fits in 10.
        assertEquals("defgh\nij", trimToTail("abc\ndefgh\nij", 10))
        // 每个汉字 3 字节：丙丁 + 换行 + 戊 + 换行 = 11 字节
        assertEquals("丙丁\n戊", trimToTail("甲乙\n丙丁\n戊", 12))
        // The newest line alone is 20 bytes, over the budget of 5, yet it is kept whole rather
        // than cut.
        assertEquals("x".repeat(20), trimToTail("short\n" + "x".repeat(20), 5))
        // Exactly 3 bytes fit a budget of 3, so the trailing newline survives.
        assertEquals("ab\n", trimToTail("ab\n", 3))
    }

    @Test
    fun readLogFallsBackToMemoryAndClearEmptiesBoth() {
        // traceFile is private and static, so the test reaches it through reflection.
        val file = StartTrace::class.java.getDeclaredField("traceFile").apply { isAccessible = true }.get(null) as File
        StartTrace.mark("only_here")
        file.delete()
        // With the file deleted, the mark is still found, so readLog falls back to memory.
        assertTrue(StartTrace.readLog(app).contains("[only_here]"))
        StartTrace.mark("again")
        assertTrue(file.exists())
        StartTrace.clear(app)
        // After clear, neither the file nor the memory copy holds anything.
        assertTrue(!file.exists() && StartTrace.readLog(app).isEmpty())
    }
}
