/*
 * Checks that getBaseUrl chooses the gateway by environmentType, and that for type 2 it takes the
 * entry of OPEN_GATEWAY_BASE_URLS at defaultUrlIndex. Both settings are shared static state, so
 * reset puts back type 1 and index 0 after each test.
 */
package com.elvator.sdk.web.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiConstantTest {

    @After
    fun reset() {
        ApiConstant.environmentType = 1
        ApiConstant.defaultUrlIndex = 0
    }

    @Test
    fun baseUrlFollowsEnvironmentType() {
        val expected = mapOf(0 to "https://gateway-dev.example/", 1 to "https://gateway-release.example/",
            3 to "https://gateway-preversion.example/", 4 to "https://gateway-bizpreversion.example/")
        for ((type, url) in expected) {
            ApiConstant.environmentType = type
            assertEquals(url, ApiConstant.getBaseUrl())
        }
        ApiConstant.environmentType = 2
        // Only type 2 reads the list, so both the index and the list entry are checked here.
        ApiConstant.defaultUrlIndex = 2
        assertEquals(ApiConstant.OPEN_GATEWAY_BASE_URLS[2], ApiConstant.getBaseUrl())
        assertEquals("https://gateway-cdn.example/", ApiConstant.getBaseUrl())
    }
}
