package com.tormedex.bean;

import java.io.Serializable;

/**
 * A server reply kept under its request code.
 */
public class HttpCacheInfo implements Serializable {
    public String key;
    public String response;
}
