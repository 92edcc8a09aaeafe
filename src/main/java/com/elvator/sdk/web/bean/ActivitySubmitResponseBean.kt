/*
 * Copies a QuestionnaireConfigBean's activity, account and event type into a report body.
 */
package com.elvator.sdk.web.bean

/**
 * 营销活动打点上报的请求体
 */
class ActivitySubmitResponseBean(bean: QuestionnaireConfigBean) {
    val activity_id = bean.activity_id
    val account_id = bean.account_id
    val event_type = bean.event_type
}
