package com.belnetix.app.service

import io.nekohasekai.libbox.StringIterator

/** 把 Kotlin 列表交给核心的字符串迭代器。 */
class BoxStringIterator(list: List<String>) : StringIterator {
    private val iterator = list.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
