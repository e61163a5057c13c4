/*
 * Reuses the detail page with a records URL built from the stored user id and a fixed title,
 * ignoring the intent's extras.
 */
package com.tormedex.activity;

import com.tormedex.net.ServerUrls;
import com.tormedex.utils.BookStoreConfig;

/**
 * The user's recharge records page.
 */
public class RechargeRecordActivity extends CenterDetailActivity {

    @Override
    protected String getUrl() {
        return ServerUrls.getRechargeRecordUrl(BookStoreConfig.getInstance(this).getUserId());
    }

    @Override
    protected String getPageTitle() {
        return "充值记录";
    }
}
