/*
 * Sends attribution events to AppsFlyer through one lazily created process-wide instance. trackPay
 * maps a verified purchase's details onto AppsFlyer's standard parameter names and logs them as a
 * single purchase event.
 */
package com.star.union.network;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * 归因打点（AppsFlyer）
 */
public class StarUnionEvent {

    private static StarUnionEvent instance;

    /**
     * synchronized, so threads racing on the first call still create only one instance.
     */
    public static synchronized StarUnionEvent getInstance() {
        if (instance == null) {
            instance = new StarUnionEvent();
        }
        return instance;
    }

    /**
     * 验单成功的购买
     */
    public void trackPay(Context context, String revenue, String productId, String productName, String contentType,
                         String currency, String orderId) {
        // Values go in unchanged, so a null argument becomes a null map entry and revenue stays
        // the caller's string.
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REVENUE, revenue);
        values.put(AFInAppEventParameterName.CONTENT_ID, productId);
        values.put(AFInAppEventParameterName.CONTENT, productName);
        values.put(AFInAppEventParameterName.CONTENT_TYPE, contentType);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.ORDER_ID, orderId);
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, values);
    }
}
