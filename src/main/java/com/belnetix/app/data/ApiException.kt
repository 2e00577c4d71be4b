package com.belnetix.app.data

/** 账户/接口级错误。 */
class ApiException(message: String) : Exception(message)
