package com.dalreren.recharge.netbean;

/**
 * An order and its pay page.
 */
public class OrderBeanMMWapbPay extends PublicResBean {
    public String orderNum;
    public String url;
}
