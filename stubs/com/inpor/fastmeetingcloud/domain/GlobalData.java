/*
 * Stand-in for the meeting SDK's GlobalData: the meeting service is not rebuilt.
 */
package com.inpor.fastmeetingcloud.domain;

public class GlobalData {
    public static boolean meetingEnter;

    public static boolean isMeetingEnter() {
        return meetingEnter;
    }
}
