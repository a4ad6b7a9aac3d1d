/*
 * Shows text, a text file's contents or an image passed by path in intent extras, with the title
 * in the action bar. Each factory sets the title and one content extra, while onCreate checks
 * text, textPath and imagePath in turn and reveals the matching view, so an intent carrying
 * several shows all of them. A missing text file or an undecodable image is reported in an alert
 * instead of as content.
 */
package com.draroza.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.common.FileUtils;
import com.draroza.base.dialog.Dialogs;

import java.io.File;

public class TestViewerActivity extends BaseActivity {

    ImageView imageView;
    TextView textView;

    public static Intent createTextIntent(Context context, String title, String text) {
        return new Intent(context, TestViewerActivity.class)
                .putExtra("title", title)
                .putExtra("text", text);
    }

    public static Intent createTextFileIntent(Context context, String title, String textPath) {
        return new Intent(context, TestViewerActivity.class)
                .putExtra("title", title)
                .putExtra("textPath", textPath);
    }

    public static Intent createImageIntent(Context context, String title, String imagePath) {
        return new Intent(context, TestViewerActivity.class)
                .putExtra("title", title)
                .putExtra("imagePath", imagePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.test_viewer);

        imageView = findViewById(AppResources.AttrIds.image);
        textView = findViewById(AppResources.AttrIds.text);

        Intent intent = getIntent();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(intent.getStringExtra("title"));
        }

        // Empty or absent text leaves the text layout hidden.
        String text = intent.getStringExtra("text");
        if (!TextUtils.isEmpty(text)) {
            findViewById(AppResources.AttrIds.text_layout).setVisibility(View.VISIBLE);
            textView.setText(text);
        }

        String textPath = intent.getStringExtra("textPath");
        if (!TextUtils.isEmpty(textPath)) {
            // Only existence is checked before the whole file is read into the view; when text was
            // also given, the file contents replace it because they are set later.
            if (new File(textPath).exists()) {
                findViewById(AppResources.AttrIds.text_layout).setVisibility(View.VISIBLE);
                textView.setText(FileUtils.readFileText(textPath));
            } else {
                Dialogs.showAlert(context, textPath + "\nNot text file");
            }
        }

        String imagePath = intent.getStringExtra("imagePath");
        if (!TextUtils.isEmpty(imagePath)) {
            // The image view is made visible before decoding, so it stays visible but empty when
            // decoding fails.
            imageView.setVisibility(View.VISIBLE);
            // decodeFile returns null for a missing or unreadable file as well as for a non-image,
            // and all of these lead to the same alert.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Dialogs.showAlert(context, imagePath + "\nNot image file");
            }
        }
    }
}
