/*
 * Declares the app's persisted settings as static typed preference objects. Each is bound to a
 * string key in the preference store and has a default used when nothing is stored. The
 * version-related defaults take the running build's version code. Two settings need extra logic:
 * an app UUID generated on first use, and a short, most-recent-first list of extra colours stored
 * as JSON.
 */
package com.draroza.base.prefs;

import android.text.TextUtils;

import com.draroza.base.common.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppSettings {

    public static final IntPref appVersion = new IntPref("app_version", AppInfo.getVersionCode());
    public static final LongPref lastVersionCheckTime = new LongPref("last_version_check_time");
    /**
     * 서버에서 가져온 버전 코드
     * 현재 서버 버전
     */
    public static final IntPref serverVersion = new IntPref("server_version", AppInfo.getVersionCode());

    /**
     * 최소 지원 버전 코드
     */
    public static final IntPref minVersion = new IntPref("min_version", AppInfo.getVersionCode());

    /** 신규버전 업데이트 사항 */
    public static final StringPref newVersionDescription = new StringPref("new_version_description", "New version is updated!");

    /** 신규 버전 알림을 보여줄 것인가? */
    public static final BooleanPref showNewVersionAlert = new BooleanPref("show_new_version_alert", false);

    public static final IntPref recommendIntervalDay = new IntPref("recommend_interval_day", 0);
    public static final IntPref recommendMinVersion = new IntPref("recommend_min_version", 0);
    public static final LongPref lastRecommendShowingTime = new LongPref("last_recommend_showing_time");

    /** 로그 샘플링 */
    public static final IntPref logSampling = new IntPref("logSampling", 0);
    public static final StringPref logAcceptVersion = new StringPref("logAcceptVersion", "");
    public static final StringPref logLevel = new StringPref("logLevel", "v");

    // Passcode Preferences
    /** 사용자 패스코드 암호 */
    public static final StringPref userPasscode = new StringPref("user_passcode", "");
    /** 패스코드 사용 여부 */
    public static final BooleanPref enabledPasscode = new BooleanPref("enabled_passcode", false);

    private static final StringPref appUuidPref = new StringPref("appUUID", "");
    /**
     * Generates and saves a random UUID the first time the stored value is empty, so later calls
     * return the same id.
     */
    public static String getAppUuid() {
        String uuid = appUuidPref.getString();
        if( TextUtils.isEmpty(uuid) )
            appUuidPref.setString(uuid = UUID.randomUUID().toString());
        return uuid;
    }

    private static final StringPref extraColorsPref = new StringPref(
            "colorPickerExtraColors", null).setSensitive();

    public static List<Integer> getExtraColorList() {
        List<Integer> colors = new ArrayList<>();
        try {
            // The stored shape is {"extraColors":[int,...]}. Any exception while parsing, as from
            // an absent or malformed value, yields an empty list.
            JSONObject jo = new JSONObject(extraColorsPref.getString());
            JSONArray ja = jo.getJSONArray("extraColors");
            for(int i = 0; i < ja.length(); i++)
                colors.add(ja.getInt(i));

        } catch(Exception e) {
            // ignore
        }
        return colors;
    }

    /** 추가한 색은 최대 5개까지만 유지됨 */
    public static void addExtraColor(int newColor) {
        List<Integer> colors = getExtraColorList();
        // The Integer cast makes remove() drop the matching colour value instead of the element at
        // index newColor.
        colors.remove((Integer)newColor);
        // Puts the colour at the front, so the list runs from most recent to oldest.
        colors.add(0, newColor);

        try {
            JSONArray ja = new JSONArray();
            // Keeps only the first five. Example: with [A,B,C,D,E] stored, adding C gives
            // [C,A,B,D,E]; adding F then gives [F,A,B,C,D,E], and E is dropped.
            for(int i = 0; i < colors.size() && i < 5; i++)
                ja.put(colors.get(i));

            JSONObject jo = new JSONObject();
            jo.put("extraColors", ja);
            extraColorsPref.setString(jo.toString());

        } catch(Exception e) {
            // ignore
        }
    }
}
