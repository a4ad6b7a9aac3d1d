/*
 * Declares the app's persisted settings as static typed preference objects, each bound to a
 * storage key and a default value. Notification appearance is kept as one JSON string under
 * notiConfigJson. getNotiConfig parses that string into a NotiConfig and setNotiConfig serializes
 * one back. Callers therefore read the whole config, change fields, and write the whole config
 * again rather than storing single fields.
 */
package com.draroza.tasks;

import android.graphics.Color;

import com.draroza.base.prefs.BooleanPref;
import com.draroza.base.prefs.IntPref;
import com.draroza.base.prefs.LongPref;
import com.draroza.base.prefs.StringPref;

import org.json.JSONObject;

public final class TaskPrefs {

    public static final BooleanPref isFirst = new BooleanPref("is_first", true);
    public static final IntPref textSize = new IntPref("text_size", 16);
    public static final BooleanPref completedTaskItalic = new BooleanPref("completed_task_italic", true);
    public static final BooleanPref completeTaskByClick = new BooleanPref("complete_task_by_click", true);
    public static final LongPref lastProjectId = new LongPref("last_project_id");
    public static final IntPref taskNameMaxLines = new IntPref("taskNameMaxLines", 3);
    public static final BooleanPref addTaskNamePadding = new BooleanPref("addTaskNamePadding", true);
    public static final IntPref updateNoticeVersion = new IntPref("updateNoticeVersion", 100);
    public static final BooleanPref addTaskTopPosition = new BooleanPref("addTaskTopPosition", false);
    public static final BooleanPref moveTaskBottomWhenCompleted = new BooleanPref("moveTaskBottomWhenCompleted", false);
    /**
     * The default "{}" parses to an empty object, so every NotiConfig field takes its fallback
     * from fromJson: custom view on, light gray background, text size 15, and the other flags
     * false.
     */
    public static final StringPref notiConfigJson = new StringPref("notiConfigJson", "{}");

    /**
     * Each call parses a fresh NotiConfig; changes to it are stored only when passed to
     * setNotiConfig.
     */
    public static NotiConfig getNotiConfig() {
        return NotiConfig.fromJson(notiConfigJson.getString());
    }

    public static void setNotiConfig(NotiConfig notiConfig) {
        notiConfigJson.setString(notiConfig.toJson());
    }

    public static final BooleanPref completeChildTaskListAlso = new BooleanPref("completeChildTaskListAlso", false);
    public static final BooleanPref uncheckParentWhenChildUnchecked = new BooleanPref("uncheckParentWhenChildUnchecked", false);
    public static final BooleanPref hideDoneTask = new BooleanPref("hideDoneTask", false);
    public static final StringPref tabSnapshot = new StringPref("tabSnapshot", "");
    public static final BooleanPref slideOnRight = new BooleanPref("slideOnRight", false);
    public static final StringPref lastSearchKeyword = new StringPref("lastSearchKeyword", "");
    public static final BooleanPref checkParentAllChecked = new BooleanPref("checkParentAllChecked", false);
    public static final BooleanPref cannotCheckUnlessAllChecked = new BooleanPref("cannotCheckUnlessAllChecked", false);
    public static final IntPref darkMode = new IntPref("darkMode", 1);
    public static final BooleanPref hideFastScrollbar = new BooleanPref("hideFastScrollbar", false);

    public static final class NotiConfig {
        public boolean autoCancel;
        public boolean centerAlign;
        public int backgroundColor;
        public boolean customView;
        public boolean hideStatusBarIcon;
        public boolean randomColor;
        public int textSize;

        /**
         * The customView field is written under the key "isCustomView", which is the key fromJson
         * reads back. If building the JSON throws, the result is an empty string.
         */
        public final String toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("isCustomView", customView);
                jo.put("backgroundColor", backgroundColor);
                jo.put("textSize", textSize);
                jo.put("randomColor", randomColor);
                jo.put("hideStatusBarIcon", hideStatusBarIcon);
                jo.put("centerAlign", centerAlign);
                jo.put("autoCancel", autoCancel);
                return jo.toString();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * If s cannot be parsed, the exception is swallowed before any field is set. The result
         * then keeps Java defaults (false flags, color 0, text size 0), not the fallbacks below;
         * an empty string is one such case.
         */
        public static NotiConfig fromJson(String s) {
            NotiConfig r = new NotiConfig();
            try {
                JSONObject jo = new JSONObject(s);
                // Missing keys fall back to true for the custom view, Color.LTGRAY for the
                // background and 15 for text size; the four optBoolean calls without a default
                // give false.
                r.customView = jo.optBoolean("isCustomView", true);
                r.backgroundColor = jo.optInt("backgroundColor", Color.LTGRAY);
                r.textSize = jo.optInt("textSize", 15);
                r.randomColor = jo.optBoolean("randomColor");
                r.hideStatusBarIcon = jo.optBoolean("hideStatusBarIcon");
                r.centerAlign = jo.optBoolean("centerAlign");
                r.autoCancel = jo.optBoolean("autoCancel");
            } catch (Exception ignore) {
            }
            return r;
        }
    }
}
