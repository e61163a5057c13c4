/*
 * The reply to an order placed with pay way "rdo"; PublicResBean.parse fills its String fields.
 */
package com.dalreren.recharge.netbean;

public class MonthOrderBeanRDO extends PublicResBean {
    public String orderNum;
    public String payUrl;
    public String resultInfo;
    public String needChangeNet;
}
