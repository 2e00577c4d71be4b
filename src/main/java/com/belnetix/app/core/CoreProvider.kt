/*
 * Always returns the LibboxGateway object and does not use the context argument.
 */
package com.belnetix.app.core

import android.content.Context

/** 取全应用唯一一份网关实例。 */
object CoreProvider {
    fun get(context: Context): CoreGateway = LibboxGateway
}
