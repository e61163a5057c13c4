package com.dalreren.recharge.callback;

import com.dalreren.recharge.bean.RechargeMsgResult;

public interface RechargeCallback {
    /**
     * The order asks its screen to act: map "url" is the pay page to open.
     */
    void onRechargeMsg(RechargeMsgResult msg);
}
