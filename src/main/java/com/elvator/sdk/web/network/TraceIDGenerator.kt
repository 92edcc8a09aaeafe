/*
 * Produces a random UUID as 32 hex digits, with the hyphens removed.
 */
package com.elvator.sdk.web.network

import java.util.UUID

/**
 * 请求id，每个请求唯一
 */
object TraceIDGenerator {

    fun generateTraceID(): String = UUID.randomUUID().toString().replace("-", "")
}
