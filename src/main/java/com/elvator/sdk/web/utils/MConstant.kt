package com.elvator.sdk.web.utils

/**
 * webSdk 初始化参数，init 时写入
 */
object MConstant {

    /** 客户端key，放在请求头 Key 中 */
    var SIGN_KEY: String = ""

    /** 客户端密钥，参与签名，不上传 */
    var SIGN_SECRET: String = ""

    /**
     * These stay null until init runs. init may also set them to null.
     */
    var GAME_CODE: String? = null

    var CHANNEL_ID: Int? = null

    var CHANNEL_CODE: String? = null
}
