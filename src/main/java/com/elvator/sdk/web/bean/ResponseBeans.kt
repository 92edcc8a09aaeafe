/*
 * Holds an optional numeric response code, which is null when absent.
 */
package com.elvator.sdk.web.bean

data class ResponseBeans (val code: Int? = null)
