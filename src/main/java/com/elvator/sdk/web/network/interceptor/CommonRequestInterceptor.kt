/*
 * Intercepts every request on the client it is installed in. It adds fixed identity headers, a
 * Request-Id from TraceIDGenerator, and a Sign header that SignUtil computes over the request
 * payload and the headers added so far. The signature input is the encoded query for GET and the
 * UTF-8 body for other methods. Any failure is rethrown as an IOException so it follows OkHttp's
 * normal failure path.
 */
package com.elvator.sdk.web.network.interceptor

import com.elvator.sdk.web.network.SignUtil
import com.elvator.sdk.web.network.TraceIDGenerator
import com.elvator.sdk.web.utils.MConstant
import com.elvator.sdk.web.utils.SWCommonUtils
import java.io.IOException
import java.security.NoSuchAlgorithmException
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * 普通请求拦截器，添加公共请求头及签名
 * **/
class CommonRequestInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            //原始请求
            val oldRequest: Request = chain.request()
            //请求的tag
            val requestTag = oldRequest.tag()
            SWCommonUtils.okLogE("请求的tag:$requestTag")
            //请求id
            val requestID = TraceIDGenerator.generateTraceID()
            // 添加新的header
            val newRequestBuilder = oldRequest.newBuilder().apply {
                addHeader("Sign-Version", "3.0.1")
                addHeader("Xh-Source", "starWeb")
                addHeader("Xh-Os", "android")
                addHeader("Key", MConstant.SIGN_KEY)
                addHeader("Request-Id", requestID)
                addHeader("Xh-Sdk-Version", "1.0.1")
            }
            //headers生成sign
            val headers = newRequestBuilder.build().headers
            // Headers are read from a built copy so the signature covers the newly added headers;
            // the Sign header is added afterwards and is not part of its own input.
            val signStr = getSignStr(oldRequest, headers)
            // A null signature leaves the request without a Sign header.
            if (null != signStr) {
                newRequestBuilder.addHeader("Sign", signStr)
            }
            // response操作
            val newRequest = newRequestBuilder.build()
            return chain.proceed(newRequest)
        } catch (t: Throwable) {
            SWCommonUtils.okLogE("CommonRequestInterceptor>>拦截器异常：$t")
            when (t) {
                is IOException -> {
                    throw t
                }
                else -> {
                    // Non-IO errors are wrapped so that callers catching IOException also see
                    // these failures.
                    throw IOException(t)
                }
            }
        }
    }


    @Throws(NoSuchAlgorithmException::class)
    private fun getSignStr(request: Request, headers: Headers): String? {
        val body = if (request.method.equals("GET")) {
            request.url.encodedQuery
        } else {
            bodyToString(request)
        }
        return SignUtil.getSignStr(body, headers)
    }

    private fun bodyToString(request: Request): String? {
        var bodyStr: String? = null
        try {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            // If the write fails, the result is null, so signing then receives null as the body.
            bodyStr = buffer.readUtf8()
        } catch (e: IOException) {
            SWCommonUtils.okLogE("获取body参数异常：${e.message}", isShow = true)
            bodyStr = null
        }
        return bodyStr
    }

}
