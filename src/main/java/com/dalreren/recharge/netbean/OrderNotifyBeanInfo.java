package com.dalreren.recharge.netbean;

/**
 * The server's answer to an order's notice: result "1" paid.
 */
public class OrderNotifyBeanInfo extends PublicResBean {
    public String result;
    public String json;
}
