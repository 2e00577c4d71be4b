package com.belnetix.app.data

/** 打点的内存环形缓冲：只留最近 [capacity] 行，线程安全。 */
class TraceRing(private val capacity: Int = 512) {
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        if (lines.size == capacity) lines.removeFirst()
        lines.addLast(line)
    }

    /** 按加入顺序（时间升序）的副本。 */
    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    @Synchronized
    fun clear() = lines.clear()
}
