/*
 * A settings row that inflates a fixed layout into itself and reveals its title, subject, value,
 * arrow, checkbox and description children only when the matching XML attributes ask for them. It
 * also records an action name, action parameters, a key and a preference looked up by name. A
 * click passes that stored state to the SettingsActionHandler supplied by the hosting Context,
 * which may toggle a boolean preference, start an activity or open a link, reading the action
 * parameters back through the getters below.
 */
package com.draroza.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroza.base.AppResources;
import com.draroza.base.common.StringUtils;
import com.draroza.base.common.ViewUtils;
import com.draroza.base.logging.Logger;
import com.draroza.base.prefs.BooleanPref;
import com.draroza.base.prefs.PreferenceBase;
import com.draroza.base.theme.ThemeHelper;
import com.draroza.base.theme.ThemeManager;

import java.util.ArrayList;

public class CommonSettingsView extends FrameLayout implements View.OnClickListener {

    /**
     * Public so the handler can read the current check state directly; it is revealed by the
     * visibleCheck attribute or by any setChecked call.
     */
    public CheckBox checkBox;

    ImageView arrowIcon;

    TextView titleView;
    TextView subjectView;
    TextView valueView;
    TextView descriptionView;

    /**
     * Action name and parameters come from XML attributes or the setters; only non-empty attribute
     * values are assigned, so a missing or empty attribute leaves the field null, or 0 for the
     * layout.
     */
    String actionName;
    String actionParamUrl;
    String actionParamTitle;
    String actionParamExtra;
    int actionParamLayout;

    /**
     * Filled from the key attribute, not from settingKey; it is passed to the handler unchanged
     * and on its own is enough to make the row clickable.
     */
    String settingKey;
    /**
     * Looked up from the settingKey attribute; it stays null when that attribute is empty or the
     * lookup throws.
     */
    PreferenceBase setting;

    final ArrayList<Object> items = new ArrayList<>();

    /**
     * Does nothing unless the view's Context implements ActionHandlerProvider, so a row placed in
     * any other Context ignores clicks even with this listener attached.
     */
    @Override
    public void onClick(View view) {
        if (this.getContext() instanceof SettingsActionHandler.ActionHandlerProvider) {
            ((SettingsActionHandler.ActionHandlerProvider)getContext()).getActionHandler()
                    .handleAction(settingKey, setting, CommonSettingsView.this, actionName);
        }
    }

    public CommonSettingsView(Context context) {
        this(context, null);
    }

    /**
     * With null attrs, as from the one-argument constructor, every attribute reads as absent, so
     * no click listener is set and the row is made non-clickable.
     */
    public CommonSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The children must be inflated before the findView lookups below, which search inside
        // this view.
        inflate(getContext(), AppResources.LayoutIds.common_settings_view, this);
        titleView = ViewUtils.findView(this, AppResources.AttrIds.title);
        subjectView = ViewUtils.findView(this, AppResources.AttrIds.subject_text);
        valueView = ViewUtils.findView(this, AppResources.AttrIds.value_text);
        checkBox = ViewUtils.findView(this, AppResources.AttrIds.checkbox);
        arrowIcon = ViewUtils.findView(this, AppResources.AttrIds.arrow_icon);
        descriptionView = ViewUtils.findView(this, AppResources.AttrIds.description);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.settings_custom);
        if (typedArray != null) {
            String titleText = typedArray.getString(AppResources.StyleableIds.settings_custom_titleText);
            if (StringUtils.hasText(titleText)) {
                // Title and subject reveal their wrapping layout rather than only the TextView, so
                // the whole container appears only when there is text.
                ViewUtils.show(findViewById(AppResources.AttrIds.title_layout));
                titleView.setText(titleText);
            }

            // The color is applied only when the attribute is present; otherwise the layout's own
            // color stays.
            if (typedArray.hasValue(AppResources.StyleableIds.settings_custom_titleColor)) {
                int titleColor = typedArray.getColor(AppResources.StyleableIds.settings_custom_titleColor, 0xff333333);
                titleView.setTextColor(titleColor);
            }

            String _subjectText = typedArray.getString(AppResources.StyleableIds.settings_custom_subjectText);
            if (StringUtils.hasText(_subjectText)) {
                ViewUtils.show(findViewById(AppResources.AttrIds.subject_layout));
                subjectView.setText(_subjectText);
            }

            String _valueText = typedArray.getString(AppResources.StyleableIds.settings_custom_valueText);
            if (StringUtils.hasText(_valueText)) {
                ViewUtils.show(valueView);
                valueView.setText(_valueText);
            }

            // Arrow and checkbox default to false, so they are only ever made visible here, never
            // hidden.
            boolean visibleArrow = typedArray.getBoolean(AppResources.StyleableIds.settings_custom_visibleArrow, false);
            if (visibleArrow) {
                ViewUtils.show(arrowIcon);
            }

            boolean visibleCheckBox = typedArray.getBoolean(AppResources.StyleableIds.settings_custom_visibleCheck, false);
            if (visibleCheckBox) {
                ViewUtils.show(checkBox);
            }

            String _description = typedArray.getString(AppResources.StyleableIds.settings_custom_description);
            if (StringUtils.hasText(_description)) {
                ViewUtils.show(descriptionView);
                descriptionView.setText(_description);
            }

            String _action = typedArray.getString(AppResources.StyleableIds.settings_custom_action);
            if (StringUtils.hasText(_action)) {
                actionName = _action;
            }

            String _actionParamTitle = typedArray.getString(AppResources.StyleableIds.settings_custom_actionParamTitle);
            if (StringUtils.hasText(_actionParamTitle)) {
                actionParamTitle = _actionParamTitle;
            }

            String _actionParamUrl = typedArray.getString(AppResources.StyleableIds.settings_custom_actionParamUrl);
            if (StringUtils.hasText(_actionParamUrl)) {
                actionParamUrl = _actionParamUrl;
            }

            String _actionParamExtra = typedArray.getString(AppResources.StyleableIds.settings_custom_actionParamExtra);
            if (StringUtils.hasText(_actionParamExtra)) {
                actionParamExtra = _actionParamExtra;
            }

            int _actionParamLayout = typedArray.getResourceId(AppResources.StyleableIds.settings_custom_actionParamLayout, 0);
            if (_actionParamLayout != 0) {
                actionParamLayout = _actionParamLayout;
            }

            String _key = typedArray.getString(AppResources.StyleableIds.settings_custom_key);
            if (StringUtils.hasText(_key)) {
                settingKey = _key;
            }

            // A failed lookup is logged and swallowed; the row still becomes clickable below,
            // because that check uses the attribute text rather than the lookup result.
            String _settingKey = typedArray.getString(AppResources.StyleableIds.settings_custom_settingKey);
            if (StringUtils.hasText(_settingKey)) {
                try {
                    setting = PreferenceBase.findByKey(_settingKey);
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            // Example: a row with only settingKey set whose lookup threw still gets this listener,
            // while a row with no action, key or settingKey is made non-clickable.
            if (actionName != null || StringUtils.hasText(_settingKey) || settingKey != null) {
                setOnClickListener(this);
            } else {
                setClickable(false);
            }

            // Initial state is read from the preference only when a handler provider hosts the
            // view: a BooleanPref drives the checkbox, any other preference fills the value text
            // from valueString().
            if (context instanceof SettingsActionHandler.ActionHandlerProvider && setting != null) {
                if (setting instanceof BooleanPref) {
                    setChecked(((BooleanPref)setting).getBoolean());
                } else {
                    setValueText(setting.valueString());
                }
            }

            // Recycling must come after the last attribute read, since the array cannot be used
            // afterwards.
            typedArray.recycle();
        }

        // Theming runs whether or not attributes were present, after every child already has its
        // text and visibility.
        if (!ThemeManager.getInstance().isDefaultTheme()) {
            ThemeManager.getInstance().applyTheme(this, ThemeHelper.COMMON_SETTINGS_THEME);
        }
    }

    /**
     * The value view is made visible before writing, so calling this on a row without valueText
     * still shows the text.
     */
    public void setValueText(String value) {
        if (valueView.getVisibility() != View.VISIBLE) {
            valueView.setVisibility(View.VISIBLE);
        }
        valueView.setText(value);
    }

    public TextView getSubjectTextView() {
        return subjectView;
    }

    public String getValueText() {
        return valueView.getText().toString();
    }

    public TextView getValueTextView() {
        return valueView;
    }

    /**
     * showCheck is the new check state; the checkbox is also made visible, so passing false shows
     * an unchecked box rather than hiding it.
     */
    public void setChecked(boolean showCheck) {
        if (checkBox.getVisibility() != View.VISIBLE) {
            checkBox.setVisibility(View.VISIBLE);
        }
        checkBox.setChecked(showCheck);
    }

    public CheckBox getCheckBoxView() {
        return checkBox;
    }

    public ImageView getArrowIconView() {
        return arrowIcon;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    /**
     * These action parameters are read by SettingsActionHandler when the action launches an
     * activity; the setters override what the XML supplied.
     */
    public String getActionParamTitle() {
        return actionParamTitle;
    }

    public void setActionParamTitle(String actionParamTitle) {
        this.actionParamTitle = actionParamTitle;
    }

    public String getActionParamUrl() {
        return actionParamUrl;
    }

    public void setActionParamUrl(String actionParamUrl) {
        this.actionParamUrl = actionParamUrl;
    }

    public int getActionParamLayout() {
        return actionParamLayout;
    }

    public void setActionParamLayout(int actionParamLayout) {
        this.actionParamLayout = actionParamLayout;
    }

    public String getActionParamExtra() {
        return actionParamExtra;
    }

    public void setActionParamExtra(String actionParamExtra) {
        this.actionParamExtra = actionParamExtra;
    }
}
