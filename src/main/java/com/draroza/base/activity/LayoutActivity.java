/*
 * Base activity that shows a layout chosen by its subclass or by the launching intent, and can
 * take an action-bar title from the intent. Subclasses assign layoutResId before calling
 * super.onCreate, because it is passed to setContentView at the end.
 */
package com.draroza.base.activity;

import android.content.Intent;
import android.os.Bundle;

import com.draroza.base.BaseActivity;
import com.draroza.base.common.StringUtils;
import com.draroza.base.view.SettingsActionHandler;

public abstract class LayoutActivity extends BaseActivity implements SettingsActionHandler.ActionHandlerProvider {

    protected int layoutResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            int inputLayoutResId = intent.getIntExtra("layout", 0);
            // An extra of 0, or no extra at all, keeps the layout the subclass chose.
            if (inputLayoutResId != 0) {
                layoutResId = inputLayoutResId;
            }

            String title = intent.getStringExtra("title");
            if (StringUtils.isNotEmpty(title)) {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        setContentView(layoutResId);
    }
}
