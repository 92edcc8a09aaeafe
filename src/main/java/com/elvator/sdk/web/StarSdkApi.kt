/*
 * Hands out WebSdkApi as the web SDK's single entry object. init copies credentials and channel
 * data into MConstant's shared fields, and setDeBug switches SWCommonUtils logging. jumpWeb asks
 * NetWorkApi for the marketing page address, adds the account id and opens the page.
 */
package com.elvator.sdk.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.elvator.sdk.web.network.ApiConstant
import com.elvator.sdk.web.network.NetWorkApi
import com.elvator.sdk.web.utils.MConstant
import com.elvator.sdk.web.utils.SWCommonUtils

/**
 * webSdk 入口，插件通过反射创建并调用 getSdkApi()
 */
class StarSdkApi {

    /**
     * Every call returns the same WebSdkApi object, typed as Any.
     */
    fun getSdkApi(): Any = WebSdkApi
}

object WebSdkApi {

    fun init(gameCode: String?, channelId: Int?, clientKey: String?, clientSecret: String?, channelCode: String?) {
        MConstant.GAME_CODE = gameCode
        MConstant.CHANNEL_ID = channelId
        // A null key or secret is stored as an empty string, because MConstant holds both as
        // non-null String.
        MConstant.SIGN_KEY = clientKey ?: ""
        MConstant.SIGN_SECRET = clientSecret ?: ""
        MConstant.CHANNEL_CODE = channelCode
    }

    fun setDeBug(isDebug: Boolean) {
        SWCommonUtils.isDebug = isDebug
    }

    /**
     * 获取营销页地址后打开该账号的页面
     */
    fun jumpWeb(context: Context, accountId: String?) {
        NetWorkApi.getCommonConfig { configValue, errorCode, failMsg ->
            if (errorCode != ApiConstant.SUCCESS_CODE || configValue.isNullOrEmpty()) {
                SWCommonUtils.okLogE("jumpWeb 获取营销页地址失败：$errorCode $failMsg", isShow = true)
                return@getCommonConfig
            }
            // buildUpon keeps any query the address already has, so a base ending in ?a=1 becomes
            // ?a=1&account_id=42.
            val uri = Uri.parse(configValue).buildUpon().appendQueryParameter("account_id", accountId).build()
            // Posted to the main looper because the config callback's thread is not fixed here.
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the page.
            Handler(Looper.getMainLooper()).post {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
