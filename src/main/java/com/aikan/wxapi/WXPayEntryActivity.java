/*
 * Receives the WeChat SDK's callback intent. A payment reply is stored in the static payRespInfo
 * as errCode and errStr text, and the screen closes after any request or reply.
 */
package com.aikan.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The WeChat app returns here after a payment: its reply is kept for the order's query.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public static String payRespInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the SDK does not handle the intent, neither callback comes, so the activity closes
        // here.
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Overwrites any earlier reply; a null errStr is written as "null".
        payRespInfo = "errCode:" + resp.errCode + ",errStr:" + resp.errStr;
        finish();
    }
}
