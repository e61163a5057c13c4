package com.dalreren.recharge.netbean;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * A reply of the pay server: its status, or the error that stands for it.
 */
public class PublicResBean {

    /**
     * "0": done.
     */
    public String pubStatus;

    /**
     * 0: no error.
     */
    public int errorType;

    public String errorDesc;

    /**
     * The text for the user.
     */
    public String errorTips;

    public PublicResBean error(int type, String desc) {
        errorType = type;
        errorDesc = desc;
        return this;
    }

    public PublicResBean error(int type, Throwable e) {
        return error(type, String.valueOf(e));
    }

    public PublicResBean error(int type, String desc, String tips) {
        errorTips = tips;
        return error(type, desc);
    }

    /**
     * Takes the status and every public String field of the bean from the JSON reply.
     */
    public PublicResBean parse(JSONObject json) throws IllegalAccessException {
        pubStatus = json.optString("status");
        for (Field field : getClass().getFields()) {
            if (field.getType() == String.class && json.has(field.getName()) && !field.getName().equals("pubStatus")) {
                field.set(this, json.optString(field.getName()));
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{status=" + pubStatus + ", errorType=" + errorType + ", errorDesc=" + errorDesc + "}";
    }
}
