package com.elvator.sdk.web.bean

/**
 * 营销卡片点击/曝光事件，来自网页的 JSON
 */
data class QuestionnaireConfigBean(
    var activity_id: String? = null,
    var account_id: String? = null,
    var event_type: Int = 0
)
