/*
 * Picks the gateway base URL that request paths are appended to. A mutable environment number
 * selects a fixed URL for the develop, release and two pre-release environments. Any other number
 * falls back to the URL list, read at a mutable index, so both fields must be set before
 * getBaseUrl is called.
 */
package com.elvator.sdk.web.network

/**
 * 接口配置常量类
 */
object ApiConstant {

    /**
     *  0-Develop, 1-Release ,3 预环境-preversion, 4 业务预发环境-bizpreversion
     */
    var environmentType = 1

    private const val OPEN_GATEWAY_BASE_URL_DEV = "https://gateway-dev.example/"
    private const val OPEN_GATEWAY_BASE_URL_RELEASE = "https://gateway-release.example/"
    private const val OPEN_GATEWAY_BASE_URL_PRESERVING = "https://gateway-preversion.example/"
    /**
     *  业务预环境
     * **/
    private const val OPEN_COMMERCE_BASE_URL_PRESERVING = "https://gateway-bizpreversion.example/"

    private const val OPEN_GATEWAY_BASE_URL_AWS = "https://gateway-prod-a.example/"

    private const val OPEN_GATEWAY_BASE_URL_GOOGLE = "https://gateway-prod-b.example/"

    private const val OPEN_GATEWAY_BASE_URL_DOMESTIC = "https://gateway-prod-c.example/"
    /**
     * 回退到支持回退至android sdk所支持的多域名
     * **/
    private const val OPEN_GATEWAY_BASE_URL_AKAMAI =
        "https://gateway-cdn.example/"

    /**
     * Overwritten on each getBaseUrl call, so it keeps only the last resolved URL.
     */
    private var OPEN_GATEWAY_BASE_URL:String = OPEN_GATEWAY_BASE_URL_RELEASE

    /**
     * 记录当前url域名数组index，默认为0
     * **/
    var defaultUrlIndex:Int = 0

    /**
     * the urls for return with android sdk support
     * **/
    var OPEN_GATEWAY_BASE_URLS:Array<String> =
        arrayOf(OPEN_GATEWAY_BASE_URL_AWS,
        OPEN_GATEWAY_BASE_URL_GOOGLE,
            OPEN_GATEWAY_BASE_URL_AKAMAI,
            OPEN_GATEWAY_BASE_URL_DOMESTIC)

    fun getBaseUrl():String{
        OPEN_GATEWAY_BASE_URL = when (environmentType) {
            0 -> OPEN_GATEWAY_BASE_URL_DEV
            1 -> OPEN_GATEWAY_BASE_URL_RELEASE
            3 -> OPEN_GATEWAY_BASE_URL_PRESERVING
            4 -> OPEN_COMMERCE_BASE_URL_PRESERVING
            else -> {
                // For example, environmentType 2 with defaultUrlIndex 1 returns the second list
                // entry; an index outside the list's bounds throws ArrayIndexOutOfBoundsException.
                OPEN_GATEWAY_BASE_URLS[defaultUrlIndex]
            }
        }
        return OPEN_GATEWAY_BASE_URL
    }

    /**
     * Compared with the code field of a response body to decide success.
     */
    internal const val SUCCESS_CODE = 20000

    /**营销活动打点接口*/
    const val SDK_ACTIVITY_SUBMIT = "sdk_manager/sdk_activity/submit"

    /*** get common url configuration
     * */
    const val COMMON_CONFIG = "sdk_manager/common/conf/value"

}
