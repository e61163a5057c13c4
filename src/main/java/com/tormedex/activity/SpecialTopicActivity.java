package com.tormedex.activity;

import com.tormedex.net.ServerUrls;

/**
 * A special topic's page: extras "id" and "title".
 */
public class SpecialTopicActivity extends CenterDetailActivity {

    @Override
    protected String getUrl() {
        return ServerUrls.getTopicUrl(getIntent().getStringExtra("id"));
    }

    @Override
    protected String getPageTitle() {
        return getIntent().getStringExtra("title");
    }
}
