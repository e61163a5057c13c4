package com.tormedex.service;

import android.content.Context;

import com.tormedex.utils.BehaviorLogger;

import java.util.Map;

public class PerpareDataService {

    /**
     * Records a recharge's outcome for the statistics.
     *
     * @param bookId the book the recharge was for, null from the person centre
     */
    public static void handleRechargeResult(Context context, String bookId, Map<String, String> result, int type, String source) {
        BehaviorLogger.logEvent(context, "recharge_result", source + "," + bookId + "," + result.get("remain_sum"), type);
    }
}
