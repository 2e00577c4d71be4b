package com.belnetix.app.service

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/** 把网卡列表交给核心的迭代器。 */
class BoxNetworkInterfaceIterator(list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val iterator = list.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
