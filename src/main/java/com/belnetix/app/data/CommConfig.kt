/*
 * Carries one boolean setting, isEmailVerify, with data-class equality and copy.
 */
package com.belnetix.app.data

data class CommConfig(val isEmailVerify: Boolean)
