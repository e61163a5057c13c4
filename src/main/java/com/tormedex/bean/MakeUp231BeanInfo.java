/*
 * Wraps reply "231". Its status is always taken, as an empty string when absent. The shelf update
 * information is parsed only when "books" exists; otherwise shelfBookUpdateBean stays null.
 */
package com.tormedex.bean;

import org.json.JSONObject;

/**
 * Reply "231": its public status and the shelf's update information.
 */
public class MakeUp231BeanInfo {
    public PublicBean publicBean;
    public ShelfBookUpdateBean shelfBookUpdateBean;

    public static class PublicBean {
        private final String status;

        /**
         * Package-private, so parse in this package builds it.
         */
        PublicBean(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    public static MakeUp231BeanInfo parse(JSONObject json) {
        MakeUp231BeanInfo info = new MakeUp231BeanInfo();
        info.publicBean = new PublicBean(json.optString("status"));
        if (json.has("books")) {
            info.shelfBookUpdateBean = ShelfBookUpdateBean.parse(json);
        }
        return info;
    }
}
