package com.belnetix.app.data

/** 订阅中的一个节点链接。 */
data class LinkNode(
    val name: String,
    val uuid: String,
    val server: String,
    val port: Int,
    val flow: String?,
    val publicKey: String?,
    val shortId: String?,
    val serverName: String?,
    val fingerprint: String?,
)
