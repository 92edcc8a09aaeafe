/*
 * Singleton with an onActivityResult hook that accepts results and ignores them.
 */
package com.star.union.starunion.third;

import android.content.Intent;

/**
 * 代币支付渠道的结果入口；本插件没有发起代币支付的流程，所以没有要处理的结果
 */
public class ThirdCoins {

    private static ThirdCoins instance;

    public synchronized static ThirdCoins getInstance() {
        if (instance == null) {
            instance = new ThirdCoins();
        }
        return instance;
    }

    /**
     * Takes the same arguments as ThirdFB.onActivityResult, but the body does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
