/*
 * Shows one FileSelectView at a time inside a container, starting from the external file
 * directories. Each path gets a panel on its first visit, loaded once with the current filter and
 * comparator and cached by path. Later visits hide the current panel and show the cached one.
 */
package com.draroza.base.view;

import android.text.TextUtils;
import android.widget.FrameLayout;

import com.draroza.base.common.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.HashMap;

/**
 * FileBrowser
 * 주어진 컨네이너(layout container) 안에 FileSelectView 인스턴스를 생성해주는 클래스 입니다.
 * FileSelectView 인스턴스는 경로(path)를 기준으로 캐싱이 됩니다.
 */
public final class FileBrowser {

    public final FrameLayout container;
    /**
     * Read once at construction; RootSelectListener indexes into this array.
     */
    public final File[] roots = FileUtils.getExternalFilesDirs();
    public String currentPath;
    public FileSelectView currentPanel;

    private final HashMap<String, FileSelectView> panelCache = new HashMap<>();

    public FileFilter fileFilter;
    public Comparator<File> fileComparator;

    public FileBrowser(FrameLayout container) {
        this.container = container;
    }

    public final boolean openFirstRoot() {
        if (roots.length <= 0 || roots[0] == null) {
            return false;
        }
        navigateTo(roots[0].getAbsolutePath());
        return true;
    }

    /**
     * Records the path as the current root and shows it without a parent entry.
     */
    public final void navigateTo(String path) {
        this.currentPath = path;
        showPanel(path, false);
    }

    /**
     * A path opened or selected from a panel gets a parent entry unless it is the root last passed
     * to navigateTo.
     */
    private FileSelectView.FileSelectListener pathListener = new FileSelectView.FileSelectListener() {
        @Override
        public void onItemClicked(String path) {
            showPanel(path, !TextUtils.equals(currentPath, path));
        }

        @Override
        public void onParentClicked(String path) {
            showPanel(path, !TextUtils.equals(currentPath, path));
        }
    };

    /**
     * Filter, comparator and showParentItem take effect only when a panel is first built; a cached
     * panel keeps the settings it was created with.
     */
    public final void showPanel(final String path, boolean showParentItem) {
        // nothing to do if this path is already shown
        if (this.currentPanel != null && TextUtils.equals(path, this.currentPanel.path)) {
            return;
        }

        // hide current file select view
        if (this.currentPanel != null) {
            this.currentPanel.hide();
        }

        // find file select view with path
        FileSelectView panel = panelCache.get(path);

        // if not cached, create new panel
        if (panel == null) {
            panel = new FileSelectView(showParentItem, path, container, pathListener);
            panel.setFilter(fileFilter, fileComparator);
            panel.load();
            panelCache.put(path, panel);
        }

        // show file select view
        this.currentPanel = panel;
        this.currentPanel.show();
    }
}
