/*
 * Loads theme images from files in cacheDir and keeps two LRU caches: decoded bitmaps with their
 * nine-patch padding, keyed by file name, and drawable constant states, keyed by DrawableApplier
 * instance. cacheDir must be set before anything is loaded. Each lookup turns a cached state into
 * a new Drawable object, so views do not share one drawable's mutable state.
 */
package com.draroza.base.theme.appliers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.Pair;

import com.draroza.base.AppContext;
import com.draroza.base.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DrawableCache {

  /**
   * Both caches hold at most 30 entries, because LruCache counts each entry as 1 unless sizeOf is
   * overridden.
   */
  public final LruCache<String, Pair<Bitmap, Rect>> bitmapCache = new LruCache<>(30);
  /**
   * DrawableApplier does not override equals or hashCode, so an entry matches only the same
   * applier instance.
   */
  public final LruCache<DrawableApplier, Drawable.ConstantState> drawableCache = new LruCache<>(30);
  public final Context context;
  public File cacheDir;

  public DrawableCache() {
    this.context = AppContext.getApplication();
  }

  public final Drawable getCached(final DrawableApplier drawableApplier) {
    final Drawable.ConstantState constantState = drawableCache.get(drawableApplier);
    if (constantState != null) {
      return constantState.newDrawable(context.getResources());
    }
    return null;
  }

  public final void putCached(final DrawableApplier drawableApplier, final Drawable drawable) {
    // Drawables without a constant state are not cached and are rebuilt on the next load.
    final Drawable.ConstantState constantState = drawable.getConstantState();
    if (constantState != null) {
      drawableCache.put(drawableApplier, constantState);
    }
  }

  public final Drawable loadDrawable(final String drawableName, boolean repeat) {
    final Pair<Bitmap, Rect> pair = loadBitmap(drawableName);
    if (pair != null) {
      final Bitmap bitmap = pair.first;
      Drawable drawable = null;
      // A .9.png file becomes a NinePatchDrawable only when the decoded bitmap carries a valid
      // chunk; otherwise it falls through to a plain bitmap.
      if (drawableName.endsWith(".9.png")) {
        final byte[] chunks = bitmap.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunks)) {
          drawable = new NinePatchDrawable(context.getResources(), bitmap, chunks, pair.second, null);
        }
      }

      if (drawable == null) {
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable = bitmapDrawable;
        if (repeat) {
          bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
      }

      return drawable;
    }
    return null;
  }

  private Pair<Bitmap, Rect> loadBitmap(final String drawableName) {
    Pair<Bitmap, Rect> pair = bitmapCache.get(drawableName);
    if (pair != null) {
      return pair;
    }

    // source images are treated as 320 dpi and scaled to the device density
    final int deviceDensity = context.getResources().getDisplayMetrics().densityDpi;

    BitmapFactory.Options options = new BitmapFactory.Options();
    // For example, a 100 px wide file on a 480 dpi screen decodes 150 px wide.
    options.inDensity = DisplayMetrics.DENSITY_XHIGH;
    options.inScreenDensity = deviceDensity;
    options.inTargetDensity = deviceDensity;
    options.inDither = true;
    options.inScaled = true;

    final File assetFile = new File(cacheDir, drawableName);

    Bitmap bitmap = null;
    InputStream inputStream = null;

    // decodeStream fills this with the image's nine-patch padding, which is later passed to
    // NinePatchDrawable.
    Rect rect = new Rect();
    try {
      inputStream = new FileInputStream(assetFile);
      bitmap = BitmapFactory.decodeStream(inputStream, rect, options);
    } catch (FileNotFoundException e) {
      // A missing file is logged and leaves bitmap null, so the method returns null and caches
      // nothing.
      Logger.logThrowable(e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          Logger.logThrowable(e);
        }
      }
    }

    if (bitmap != null) {
      pair = new Pair<>(bitmap, rect);
      bitmapCache.put(drawableName, pair);
      return pair;
    }

    return null;
  }
}
