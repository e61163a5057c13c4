package com.dalreren.recharge.order;

import com.dalreren.recharge.netbean.PublicResBean;

/**
 * The observer of an order. onPayFail, onNotifyFail and onResult are its last word.
 */
public interface OrderParams {

    void onStatusChange(int status, String text);

    void onSdkPaySuccess();

    void onPayFail(PublicResBean bean);

    /**
     * @param notice the notice that could not be delivered, as JSON
     */
    void onNotifyFail(PublicResBean bean, String notice);

    /**
     * Paid (an order notice with result "1"), or the order failed.
     */
    void onResult(PublicResBean bean);
}
