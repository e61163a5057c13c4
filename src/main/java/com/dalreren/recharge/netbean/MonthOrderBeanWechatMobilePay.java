package com.dalreren.recharge.netbean;

/**
 * An order and the prepay fields that the WeChat app takes.
 */
public class MonthOrderBeanWechatMobilePay extends PublicResBean {
    public String orderNum;
    public String appid;
    public String noncestr;
    public String packageVaule;
    public String partnerid;
    public String prepayid;
    public String sign;
    public String timestamp;
}
