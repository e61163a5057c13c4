package com.tormedex.pay;

import java.util.Map;

/**
 * The outcome of a request that runs elsewhere (a recharge, a user info refresh).
 */
public interface Listener {
    void onSuccess(int type, Map<String, String> map);

    void onFail(Map<String, String> map);
}
