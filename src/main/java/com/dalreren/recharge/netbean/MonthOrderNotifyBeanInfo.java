/*
 * BaseRecharge.requestNotify parses a notice reply into this; it adds nothing to
 * OrderNotifyBeanInfo.
 */
package com.dalreren.recharge.netbean;

public class MonthOrderNotifyBeanInfo extends OrderNotifyBeanInfo {
}
