/*
 * Sends JSON POST requests to the gateway on a three-thread pool, through one shared OkHttp client
 * whose interceptor adds common headers and a signature. getCommonConfig fetches a configuration
 * value and reports it through a callback. The public activitySubmit parses a JSON string, marks
 * it as event type 1 and hands it to the private overload, which posts it and only logs the
 * outcome. Each URL is resolved from ApiConstant when its request is built, before the work is
 * queued.
 */
package com.elvator.sdk.web.network

import com.google.gson.Gson
import com.elvator.sdk.web.bean.ActivitySubmitResponseBean
import com.elvator.sdk.web.bean.QuestionnaireConfigBean
import com.elvator.sdk.web.network.interceptor.CommonRequestInterceptor
import com.elvator.sdk.web.utils.SWCommonUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object NetWorkApi {

    private val _gson: Gson by lazy { Gson() }

    private val mediaType: MediaType by lazy { "application/json; charset=utf-8".toMediaType() }
    /**
     * Shared by both calls: at most three requests run at the same time, and the rest wait in the
     * queue.
     */
    private val pool: ExecutorService = Executors.newScheduledThreadPool(3)

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(CommonRequestInterceptor())
            .build()
    }

    /**
     * 获取以活动配置
     * **/
    fun getCommonConfig(callback: (configValue:String?,errorCode:Int?,failMsg:String?)->Unit){
        val reqMap = HashMap<String, String>()
        reqMap["module_code"] = "sdk_webview_marketing_url"
        val jsonData = _gson.toJson(reqMap)
        val body = RequestBody.create(mediaType, jsonData)
        val request = Request.Builder()
            .url(ApiConstant.getBaseUrl() + ApiConstant.COMMON_CONFIG)
            .post(body)
            .build()
        // The callback runs on a pool thread, not on the caller's thread, so callers that need
        // another thread must switch to it themselves.
        pool.execute {
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    SWCommonUtils.wLog("获取问卷配置结果返回：$response")
                    if (response.isSuccessful){
                        val body = response.body?.string()
                        // A body that cannot be parsed, or a missing code, data or value key,
                        // throws here; the catch below turns that into a callback with a null
                        // value.
                        val codeJsonObj = JSONObject(body)
                        val code = codeJsonObj.getInt("code")
                        if (code == ApiConstant.SUCCESS_CODE){
                            val dataJsonObj = codeJsonObj.getJSONObject("data")
                            val configValue = dataJsonObj.getString("value")
                            callback.invoke(configValue,code,null)
                        } else {
                            callback.invoke(null,code,null)
                        }
                    } else {
                        // A non-2xx HTTP reply passes the HTTP status and reason phrase instead of
                        // the body's code.
                        callback.invoke(null,response.code,response.message)
                    }
                }
            } catch (ex: Throwable) {
                SWCommonUtils.okLogE("getCommonConfig-响应异常：${ex.stackTraceToString()}", isShow = true)
                // The exception's hash code is passed as the error code, and its message as the
                // failure text.
                callback.invoke(null,ex.hashCode(),ex.message)
            }
        }
    }


    /**
     * 解析活动数据并打点上报
     * **/
    fun activitySubmit(submitData: String) {
        try {
            val questionSubmitBean: QuestionnaireConfigBean = _gson.fromJson(submitData, QuestionnaireConfigBean::class.java)
            questionSubmitBean.event_type = 1
            activitySubmit(questionSubmitBean)
        } catch (e: Exception) {
            return
        }
    }


    /**
     * 营销卡片点及曝光数据接口
     * **/
    private fun activitySubmit(questionSubmitBean: QuestionnaireConfigBean) {
        val activitySubmitResponseBean = ActivitySubmitResponseBean(questionSubmitBean)
        val jsonData = _gson.toJson(activitySubmitResponseBean)
        val body = RequestBody.create(mediaType, jsonData)
        val request = Request.Builder()
            .url(ApiConstant.getBaseUrl() + ApiConstant.SDK_ACTIVITY_SUBMIT)
            .post(body)
            .build()

        pool.execute {
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    SWCommonUtils.wLog("营销活动打点结果：$response")
                }
            } catch (ex: Throwable) {
                SWCommonUtils.okLogE("响应异常：$ex", isShow = true)
            }
        }
    }

}
