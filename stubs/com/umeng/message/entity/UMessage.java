/*
 * Stand-in for the Umeng push SDK's push message: the push service is not rebuilt.
 */
package com.umeng.message.entity;

public class UMessage {
    public String msg_id;
    public String url;
}
