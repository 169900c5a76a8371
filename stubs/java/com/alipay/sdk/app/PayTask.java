/*
 * Stand-in for the Alipay quick-pay SDK (a billing service that cannot be had here). No payment
 * can be made through it: every order answers "not paid" (resultStatus 6001, cancelled).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * orderInfo is ignored here; the real SDK runs the Alipay payment for that order.
     */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={支付未完成};result={}";
    }
}
