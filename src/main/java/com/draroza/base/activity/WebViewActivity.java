/*
 * Full-screen browser activity that loads a URL from its intent inside an embedded WebView with
 * JavaScript enabled. createIntent packs the title and url extras that onCreate reads. The back
 * key steps through the page history before leaving, and the action bar offers refresh and close
 * items.
 */
package com.draroza.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.common.StringUtils;
import com.draroza.base.theme.ThemeHelper;

public class WebViewActivity extends BaseActivity {

    WebView webView;

    public static Intent createIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.webview_activity);
        webView = findViewById(AppResources.AttrIds.webview);
        // Returning false from shouldOverrideUrlLoading keeps followed links loading inside this
        // WebView instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (StringUtils.isNotEmpty(title)) {
                getSupportActionBar().setTitle(title);
            }

            String url = intent.getStringExtra("url");
            // An absent or empty url leaves the WebView blank.
            if (StringUtils.isNotEmpty(url)) {
                webView.loadUrl(url);
            }
        }

        ThemeHelper.applyActivityTheme(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only navigates within the WebView while it has history; on the first page the key
        // falls through and the activity handles it as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are matched in onOptionsItemSelected; SHOW_AS_ACTION_IF_ROOM shows each
        // as an icon when the bar has space.
        menu.add(0, 1, 0, "Refresh")
                .setIcon(AppResources.Drawables.ic_refresh_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "Close")
                .setIcon(AppResources.Drawables.ic_close_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                webView.reload();
                // After a reload the item still goes on to the superclass handler, while close
                // returns true at once.
                break;
            case 2:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
