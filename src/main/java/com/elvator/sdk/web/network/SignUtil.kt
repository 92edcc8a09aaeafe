package com.elvator.sdk.web.network

import com.elvator.sdk.web.utils.MConstant
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import okhttp3.Headers

/**
 * 网关签名：网关请求头（按名称排序）+ body + 客户端密钥，取 SHA-256
 */
object SignUtil {

    /** the headers the gateway signs; transport headers added later by OkHttp are left out */
    private val SIGNED_HEADERS = listOf("Key", "Request-Id", "Sign-Version", "Xh-Os", "Xh-Sdk-Version", "Xh-Source")

    @Throws(NoSuchAlgorithmException::class)
    fun getSignStr(body: String?, headers: Headers): String? {
        // Headers are joined in the fixed order of the list, and a missing header signs as an
        // empty value. Example: "Key=k&Request-Id=&...&body={...}&secret=s".
        val signStr = SIGNED_HEADERS.joinToString("&") { "$it=${headers[it] ?: ""}" } +
                "&body=${body ?: ""}&secret=${MConstant.SIGN_SECRET}"
        val digest = MessageDigest.getInstance("SHA-256").digest(signStr.toByteArray())
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
