/*
 * Robolectric tests drive three debug screens through their UI. A custom App supplies a small
 * SQLite helper as the DbHelper component, so the database viewer shows a known event table. items
 * flattens adapters into strings for lookup by label, and latestDialogList idles the main looper
 * before reading the latest AlertDialog's list. Each test builds activities from intents, clicks
 * rows or menu items, then checks started intents, loaded URLs, titles or rows.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.AppContext;
import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.AppResources;
import com.draroza.base.BaseApplication;
import com.draroza.base.db.SqliteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The debug screens reached from settings rows: database viewer, file browser with text viewer, web view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugScreensTest.App.class)
public class DebugScreensTest {
    /**
     * A version-1 database with one event table and one row, built once and shared by the tests.
     */
    static final class Db extends SqliteDatabase {
        static final Db INSTANCE = new Db();

        Db() {
            super(AppContext.getApplication(), "debug.db", 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE event (id INTEGER PRIMARY KEY, name TEXT, at INTEGER, icon BLOB)");
            // The two-byte blob is what the viewer must show as "(2 bytes)".
            db.execSQL("INSERT INTO event (name, at, icon) VALUES ('start', 1700000000000, X'0102')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class App extends BaseApplication {
        @Override
        public Object createComponent(AppDatabaseProvider.ServiceKey serviceKey) {
            // Only the DbHelper key gets the test database; every other key gets null.
            return serviceKey == AppDatabaseProvider.ServiceKey.DbHelper ? Db.INSTANCE : null;
        }
    }

    /**
     * Uses String.valueOf on each item, so lookups match the shown text. indexOf returns -1 for a
     * missing label, and the click then misses.
     */
    static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    static ListView latestDialogList() {
        // Idling first lets a dialog posted to the main looper be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void databaseViewerListsBothDatabasesAndShowsATablesRows() throws Exception {
        DatabaseViewerActivity activity = Robolectric.buildActivity(DatabaseViewerActivity.class).setup().get();
        ListView tables = latestDialogList();
        List<String> names = items(tables.getAdapter());
        // The app's settings table and the test table must both be listed.
        assertTrue(names.containsAll(Arrays.asList("common_settings", "event")));

        tables.performItemClick(null, names.indexOf("event"), 0);
        // Rows load off the main thread. Polling up to 250 times at 20ms each waits at most about
        // 5 seconds, idling the looper so the result is delivered.
        for (int i = 0; i < 250 && activity.rows == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The subtitle shows the row count of the clicked table.
        assertEquals("1 items", activity.getSupportActionBar().getSubtitle());
        // a blob cell shows its size
        assertEquals(Arrays.asList("start", "1700000000000", "(2 bytes)"), Arrays.asList(((DatabaseRow) activity.rows.get(0)).values));
    }

    @Test
    public void fileBrowserListsAppFilesAndOpensATextFile() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        File note = new File(app.getExternalCacheDir(), "note.txt");
        try (FileWriter out = new FileWriter(note)) {
            // There is no trailing newline here, yet the viewer is expected to end each line with
            // one.
            out.write("hello\nworld");
        }
        // The EXTERNAL param starts the browser at external storage, where the cache directory is
        // listed as "[Dir] " plus its name.
        Intent row = new Intent(app, FileBrowserActivity.class).putExtra("param", "EXTERNAL");
        FileBrowserActivity root = Robolectric.buildActivity(FileBrowserActivity.class, row).setup().get();
        ListView list = root.findViewById(AppResources.AttrIds.listView);
        list.performItemClick(null, items(list.getAdapter()).indexOf("[Dir] " + app.getExternalCacheDir().getName()), 0);

        // Opening a directory starts another FileBrowserActivity, which is then built from the
        // captured intent.
        Intent nested = shadowOf(root).getNextStartedActivity();
        FileBrowserActivity files = Robolectric.buildActivity(FileBrowserActivity.class, nested).setup().get();
        list = files.findViewById(AppResources.AttrIds.listView);
        int position = items(list.getAdapter()).indexOf("note.txt");
        // The long click must report itself handled; it opens the list of file actions.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
        ListView actions = latestDialogList();
        actions.performItemClick(null, items(actions.getAdapter()).indexOf("View by text file"), 0);

        Intent viewer = shadowOf(files).getNextStartedActivity();
        // The viewer receives the file's absolute path as the textPath extra.
        assertEquals(note.getAbsolutePath(), viewer.getStringExtra("textPath"));
        TestViewerActivity text = Robolectric.buildActivity(TestViewerActivity.class, viewer).setup().get();
        assertEquals("hello\nworld\n", ((TextView) text.findViewById(AppResources.AttrIds.text)).getText().toString());
    }

    @Test
    public void webViewLoadsTheRowUrlAndItsMenuReloadsAndCloses() {
        Intent row = WebViewActivity.createIntent(BaseApplication.getInstance(), "Help", "https://help.example/faq");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, row).setup().get();
        WebView webView = activity.findViewById(AppResources.AttrIds.webview);
        assertEquals("https://help.example/faq", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Help", activity.getSupportActionBar().getTitle());

        // Menu item 1 reloads the page and item 2 finishes the activity.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
    }
}
