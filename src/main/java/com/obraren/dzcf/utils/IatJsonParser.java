/*
 * Flattens one dictation result into text by walking the ws array and taking the w string of the
 * first cw candidate in each entry. For example, {"ws":[{"cw":[{"w":"ab"}]},{"cw":[{"w":"c"}]}]}
 * gives "abc". Any missing key drops the whole result to "", even text already collected.
 */
package com.obraren.dzcf.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the dictation results of the speech recogniser.
 */
public class IatJsonParser {

    /**
     * The text of one result: the first candidate of each word, joined. Text that isn't such JSON
     * gives "".
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                ret.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            return "";
        }
        return ret.toString();
    }
}
