/*
 * Resource ids of the base library by kind, so its classes name them in one place; each field is the
 * matching value of the generated R.
 */
package com.draroza.base;

/**
 * Look values up through a nested holder by resource kind, e.g.
 * AppResources.LayoutIds.file_browser. Each field holds the same int as the R constant on its
 * right, so either one can be passed to the same API.
 */
public final class AppResources {
    /**
     * This holder mixes two kinds of id. Most entries are view ids from R.id, used with
     * findViewById or to match a menu item. The thk_ entries are R.attr theme attributes instead.
     * A theme attribute must be resolved against a Theme, for example through resolveAttribute or
     * obtainStyledAttributes, before it gives a color or drawable.
     */
    public static final class AttrIds {
        public static final int arrow_icon = R.id.arrow_icon;
        public static final int buttonBackspace = R.id.buttonBackspace;
        public static final int buttonCancel = R.id.buttonCancel;
        /**
         * button_00 to button_09 are ten separate R.id values. Nothing here maps a digit to its
         * id, so code that walks the digit buttons has to list them itself.
         */
        public static final int button_00 = R.id.button_00;
        public static final int button_01 = R.id.button_01;
        public static final int button_02 = R.id.button_02;
        public static final int button_03 = R.id.button_03;
        public static final int button_04 = R.id.button_04;
        public static final int button_05 = R.id.button_05;
        public static final int button_06 = R.id.button_06;
        public static final int button_07 = R.id.button_07;
        public static final int button_08 = R.id.button_08;
        public static final int button_09 = R.id.button_09;
        public static final int checkbox = R.id.checkbox;
        public static final int description = R.id.description;
        public static final int directory_browser = R.id.directory_browser;
        public static final int editText = R.id.editText;
        public static final int empty_layout = R.id.empty_layout;
        public static final int error_layout = R.id.error_layout;
        public static final int image = R.id.image;
        public static final int imageView01 = R.id.imageView01;
        public static final int imageView02 = R.id.imageView02;
        public static final int imageView03 = R.id.imageView03;
        public static final int imageView04 = R.id.imageView04;
        public static final int linearLayout1 = R.id.linearLayout1;
        /**
         * listView and list_view are two distinct ids, not aliases. Looking one up in a layout
         * that declares only the other finds no view.
         */
        public static final int listView = R.id.listView;
        public static final int list_view = R.id.list_view;
        public static final int loading_layout = R.id.loading_layout;
        /**
         * The menu_ entries here are R.id values for menu items. MenuIds.menu_select_directory has
         * the same name but is an R.menu value, a different resource type, so the two can't be
         * swapped.
         */
        public static final int menu_create_directory = R.id.menu_create_directory;
        public static final int menu_refresh_directory = R.id.menu_refresh_directory;
        public static final int menu_select_directory = R.id.menu_select_directory;
        public static final int menu_select_sdcard = R.id.menu_select_sdcard;
        /**
         * retry, retry_button and retry_layout are three separate ids.
         */
        public static final int retry = R.id.retry;
        public static final int retry_button = R.id.retry_button;
        public static final int retry_layout = R.id.retry_layout;
        public static final int subTitle = R.id.subTitle;
        public static final int subject_layout = R.id.subject_layout;
        public static final int subject_text = R.id.subject_text;
        public static final int text = R.id.text;
        public static final int textView = R.id.textView;
        public static final int text_layout = R.id.text_layout;
        public static final int theme_action_bar = R.id.theme_action_bar;
        public static final int theme_status_bar = R.id.theme_status_bar;
        /**
         * From here the thk_ entries are R.attr attributes whose values come from the current
         * theme, not view ids.
         */
        public static final int thk_background_color = R.attr.thk_background_color;
        public static final int thk_background_drawable = R.attr.thk_background_drawable;
        public static final int thk_background_tint_color = R.attr.thk_background_tint_color;
        public static final int thk_background_tint_color_list = R.attr.thk_background_tint_color_list;
        public static final int thk_color = R.attr.thk_color;
        public static final int thk_data = R.attr.thk_data;
        public static final int thk_foreground_drawable = R.attr.thk_foreground_drawable;
        public static final int thk_image_drawable = R.attr.thk_image_drawable;
        public static final int thk_image_tint_color = R.attr.thk_image_tint_color;
        public static final int thk_image_tint_color_list = R.attr.thk_image_tint_color_list;
        public static final int thk_text_color = R.attr.thk_text_color;
        public static final int thk_text_color_list = R.attr.thk_text_color_list;
        public static final int thk_text_drawable = R.attr.thk_text_drawable;
        public static final int thk_text_hint_color = R.attr.thk_text_hint_color;
        public static final int thk_text_shadow_color = R.attr.thk_text_shadow_color;
        /**
         * Fields run in alphabetical order, which is why R.id view ids resume here after the
         * attributes.
         */
        public static final int title = R.id.title;
        public static final int title_layout = R.id.title_layout;
        public static final int value_text = R.id.value_text;
        public static final int webview = R.id.webview;
    }

    /**
     * This is a resource id, not an ARGB value; it has to be resolved through Resources before it
     * can be used as a color.
     */
    public static final class Colors {
        public static final int database_viewer_color_header = R.color.database_viewer_color_header;
    }

    /**
     * DrawableIds and Drawables both hold R.drawable values. Which holder a drawable sits in makes
     * no difference to its id.
     */
    public static final class DrawableIds {
        public static final int ic_check_circle_outline_grey600_48dp = R.drawable.ic_check_circle_outline_grey600_48dp;
        public static final int ic_checkbox_blank_circle_outline_grey600_48dp = R.drawable.ic_checkbox_blank_circle_outline_grey600_48dp;
    }

    public static final class Drawables {
        public static final int ic_close_white_24dp = R.drawable.ic_close_white_24dp;
        public static final int ic_debug_step_into_white_24dp = R.drawable.ic_debug_step_into_white_24dp;
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_magnify_white_24dp = R.drawable.ic_magnify_white_24dp;
        public static final int ic_refresh_white_24dp = R.drawable.ic_refresh_white_24dp;
        public static final int ic_table_white_24dp = R.drawable.ic_table_white_24dp;
        public static final int selector_databaseviewer_bg_first = R.drawable.selector_databaseviewer_bg_first;
        public static final int selector_databaseviewer_bg_second = R.drawable.selector_databaseviewer_bg_second;
    }

    /**
     * LayoutIds and Layouts both hold R.layout values for inflation; splitting them by holder
     * changes no id.
     */
    public static final class LayoutIds {
        public static final int common_settings_view = R.layout.common_settings_view;
        /**
         * The right-hand side names the resource exactly as it appears in R. Renaming the layout
         * file means renaming the R constant here too, or this line stops compiling.
         */
        public static final int file_brower_item = R.layout.file_brower_item;
        public static final int file_browser = R.layout.file_browser;
        public static final int passcode_activity = R.layout.passcode_activity;
        public static final int read_more_view = R.layout.read_more_view;
        public static final int select_directory = R.layout.select_directory;
        public static final int send_comment = R.layout.send_comment;
        public static final int test_main = R.layout.test_main;
        public static final int test_viewer = R.layout.test_viewer;
        public static final int webview_activity = R.layout.webview_activity;
    }

    public static final class Layouts {
        public static final int input_dialog = R.layout.input_dialog;
    }

    /**
     * This is an R.menu value for a MenuInflater. Compare AttrIds.menu_select_directory, which is
     * an R.id with the same name.
     */
    public static final class MenuIds {
        public static final int menu_select_directory = R.menu.menu_select_directory;
    }

    /**
     * StringIds and Strings both hold R.string values. input_value_empty appears in both holders,
     * and both fields carry the same id.
     */
    public static final class StringIds {
        public static final int create_directory = R.string.create_directory;
        public static final int error_network = R.string.error_network;
        public static final int error_unknown = R.string.error_unknown;
        public static final int input_value_empty = R.string.input_value_empty;
        public static final int need_external_storage_permission = R.string.need_external_storage_permission;
        public static final int passcode_confirm_passcode = R.string.passcode_confirm_passcode;
        public static final int passcode_enter_a_passcode = R.string.passcode_enter_a_passcode;
        public static final int passcode_enter_your_passcode = R.string.passcode_enter_your_passcode;
        public static final int passcode_invalid_passcode = R.string.passcode_invalid_passcode;
        public static final int passcode_not_matched = R.string.passcode_not_matched;
        public static final int passcode_set_passcode = R.string.passcode_set_passcode;
        public static final int passcode_unlock_passcode = R.string.passcode_unlock_passcode;
        public static final int select_directory = R.string.select_directory;
        public static final int send = R.string.send;
        public static final int thank_you = R.string.thank_you;
    }

    public static final class Strings {
        public static final int cancel = R.string.cancel;
        public static final int edit = R.string.edit;
        public static final int input_value_empty = R.string.input_value_empty;
        public static final int min_version_alert_title = R.string.min_version_alert_title;
        public static final int ok = R.string.ok;
        public static final int thk_activity = R.string.thk_activity;
        public static final int thk_common_settings_view = R.string.thk_common_settings_view;
    }

    /**
     * Follows the Android styleable convention. settings_custom is the int[] of attributes passed
     * to obtainStyledAttributes. Each settings_custom_ int is that attribute's position in the
     * returned TypedArray, e.g. typedArray.getString(settings_custom_titleText).
     */
    public static final class StyleableIds {
        /**
         * This is the only array-typed field; every other field in all holders is a single int.
         */
        public static final int[] settings_custom = R.styleable.settings_custom;
        /**
         * These are indices, not resource ids. They are positions within settings_custom and mean
         * nothing outside a TypedArray obtained with it.
         */
        public static final int settings_custom_action = R.styleable.settings_custom_action;
        public static final int settings_custom_actionParamExtra = R.styleable.settings_custom_actionParamExtra;
        public static final int settings_custom_actionParamLayout = R.styleable.settings_custom_actionParamLayout;
        public static final int settings_custom_actionParamTitle = R.styleable.settings_custom_actionParamTitle;
        public static final int settings_custom_actionParamUrl = R.styleable.settings_custom_actionParamUrl;
        public static final int settings_custom_description = R.styleable.settings_custom_description;
        public static final int settings_custom_key = R.styleable.settings_custom_key;
        public static final int settings_custom_settingKey = R.styleable.settings_custom_settingKey;
        public static final int settings_custom_subjectText = R.styleable.settings_custom_subjectText;
        public static final int settings_custom_titleColor = R.styleable.settings_custom_titleColor;
        public static final int settings_custom_titleText = R.styleable.settings_custom_titleText;
        public static final int settings_custom_valueText = R.styleable.settings_custom_valueText;
        public static final int settings_custom_visibleArrow = R.styleable.settings_custom_visibleArrow;
        public static final int settings_custom_visibleCheck = R.styleable.settings_custom_visibleCheck;
    }

    /**
     * These are R.array resources, each kind present as a _names array and an _ids array.
     */
    public static final class ThemeArrayIds {
        public static final int thk_activity_ids = R.array.thk_activity_ids;
        public static final int thk_activity_names = R.array.thk_activity_names;
        public static final int thk_common_settings_view_ids = R.array.thk_common_settings_view_ids;
        public static final int thk_common_settings_view_names = R.array.thk_common_settings_view_names;
    }
}
