/*
 * Immutable status value in which only state is required and the other fields default to null.
 */
package com.belnetix.app.core

data class CoreStatus(
    val state: CoreState,
    val nodeName: String? = null,
    val message: String? = null,
    /** 非致命提示，区别于 [message]。 */
    val notice: String? = null,
)
