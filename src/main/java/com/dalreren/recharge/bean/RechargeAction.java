/*
 * Order action types; RECHARGE is the only one.
 */
package com.dalreren.recharge.bean;

public enum RechargeAction {
    RECHARGE
}
