package com.belnetix.app.data

/** 节点的 tag 与服务器地址、端口。 */
data class NodeInfo(
    val tag: String,
    val server: String,
    val port: Int,
)
