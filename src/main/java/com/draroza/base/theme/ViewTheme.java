/*
 * Stores one view's theme values in three maps keyed by attr id: appliers from JSON, day values
 * and night values. apply pushes the night values, or the appliers followed by the day values,
 * onto a real View. The getters resolve a single attribute to a color list or drawable. They use
 * the same night/day choice and return null rather than throwing when nothing resolves.
 */
package com.draroza.base.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroza.base.AppResources;
import com.draroza.base.theme.appliers.ColorTintApplier;
import com.draroza.base.theme.appliers.DrawableApplier;
import com.draroza.base.theme.appliers.DrawableCache;
import com.draroza.base.theme.appliers.ViewApplier;
import com.draroza.base.common.DensityUtil;

public final class ViewTheme
{
    /**
     * JSON-defined appliers, keyed by the attr they set.
     */
    final SparseArray<ViewApplier> styles = new SparseArray<>();
    /**
     * Values are resource ids for drawable and color-list attrs and resolved color ints for plain
     * color attrs; both share one map keyed by attr id.
     */
    final SparseIntArray attrs = new SparseIntArray();
    final SparseIntArray nightAttrs = new SparseIntArray();

    public final void putStyle(int attrId, ViewApplier applier)
    {
        styles.put(attrId, applier);
    }

    public final void putAttr(boolean night, int attrId, int resId)
    {
        if(night)
            nightAttrs.put(attrId, resId);
        else
            attrs.put(attrId, resId);
    }

    /**
     * Night mode applies only night values. Day mode runs the appliers first and the day values
     * after, so a day value wins over an applier that targets the same property. Any exception
     * stops the rest silently and returns what was flagged so far.
     */
    final boolean apply(Context context, View view, DrawableCache cache, boolean nightStyle)
    {
        boolean changed = false;
        try
        {
            if(nightStyle)
            {
                changed |= applyAttrs(context, view, nightAttrs);
            }
            else
            {
                for(int i = 0; i < styles.size(); i++)
                {
                    changed |= styles.valueAt(i).apply(view, cache);
                }
                changed |= applyAttrs(context, view, attrs);
            }
        }
        catch(Exception ex)
        {
        }
        return changed;
    }

    /**
     * SparseIntArray keeps keys sorted, so attrs are applied in ascending attr id order. For
     * example, a background tint only affects the new drawable if the background drawable's attr
     * id sorts first.
     */
    private static boolean applyAttrs(Context context, View view, SparseIntArray data)
    {
        for(int i = 0; i < data.size(); i++)
        {
            int id = data.keyAt(i);
            int value = data.valueAt(i);

            if(id == AppResources.AttrIds.thk_background_drawable)
            {
                // For a CheckBox the background drawable replaces the check button drawable
                // instead of the background.
                if(view instanceof CheckBox)
                    ((CheckBox)view).setButtonDrawable(value);
                else
                    view.setBackgroundResource(value);
            }
            else if(id == AppResources.AttrIds.thk_background_color)
                view.setBackgroundDrawable(new ColorDrawable(value));
            else if(id == AppResources.AttrIds.thk_image_drawable)
            {
                if(view instanceof ImageView)
                    ((ImageView)view).setImageResource(value);
            }
            else if(id == AppResources.AttrIds.thk_text_color)
            {
                if(view instanceof TextView)
                    ((TextView)view).setTextColor(value);
            }
            else if(id == AppResources.AttrIds.thk_text_color_list)
            {
                if(view instanceof TextView)
                    ((TextView)view).setTextColor(context.getResources().getColorStateList(value));
            }
            else if(id == AppResources.AttrIds.thk_text_hint_color)
            {
                if(view instanceof TextView)
                    ((TextView)view).setHintTextColor(value);
            }
            else if(id == AppResources.AttrIds.thk_text_shadow_color)
            {
                if(view instanceof TextView)
                    ((TextView)view).setShadowLayer(DensityUtil.dpToPx(1.0F), 0, DensityUtil.dpToPx(1.0F), value);
            }
            else if(id == AppResources.AttrIds.thk_foreground_drawable)
            {
                if(view instanceof FrameLayout)
                    ((FrameLayout)view).setForeground(context.getResources().getDrawable(value));
            }
            else if(id == AppResources.AttrIds.thk_image_tint_color)
            {
                if(view instanceof ImageView)
                    ((ImageView)view).setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
            }
            else if(id == AppResources.AttrIds.thk_image_tint_color_list)
            {
                if(view instanceof ImageView)
                {
                    ColorStateList colorList = context.getResources().getColorStateList(value);
                    // setImageTintList needs API 21; older devices get only the list's default
                    // color as a filter, so state-dependent colors are lost.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ((ImageView)view).setImageTintList(colorList);
                    else
                        ((ImageView)view).setColorFilter(colorList.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
                }
            }
            else if(id == AppResources.AttrIds.thk_background_tint_color_list)
            {
                ColorStateList colorList = context.getResources().getColorStateList(value);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // SRC_ATOP keeps the drawable's alpha and replaces its color with the tint.
                    view.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                    view.setBackgroundTintList(colorList);
                }
                else
                {
                    // Before API 21 only an existing background can be tinted; without one nothing
                    // changes.
                    Drawable background = view.getBackground();
                    if(background != null)
                    {
                        if(background instanceof ColorDrawable)
                            ((ColorDrawable)background).setColor(colorList.getDefaultColor());
                        else
                            background.mutate().setColorFilter(colorList.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            else if(id == AppResources.AttrIds.thk_background_tint_color)
            {
                Drawable background = view.getBackground();
                if(background != null)
                {
                    if(background instanceof ColorDrawable)
                        ((ColorDrawable)background).setColor(value);
                    else
                        background.mutate().setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                }
            }
            else if(id == AppResources.AttrIds.thk_color)
            {
                if(view instanceof TextView)
                    ((TextView)view).setTextColor(value);
            }
        }
        // Reports a change whenever any entry exists, even if none matched the view's type.
        return data.size() > 0;
    }

    /**
     * Only the two color-list attrs resolve from resources; in day mode a ColorTintApplier's list
     * takes priority. Anything else, or a failed lookup, gives null.
     */
    public final ColorStateList getColorStateList(Context context, int attrId, boolean nightStyle)
    {
        if(nightStyle)
        {
            if(attrId == AppResources.AttrIds.thk_text_color_list || attrId == AppResources.AttrIds.thk_image_tint_color_list)
            {
                int id = nightAttrs.get(attrId);
                if(id != 0)
                {
                    try
                    {
                        return context.getResources().getColorStateList(id);
                    }
                    catch(Exception ex)
                    {
                    }
                }
            }
            return null;
        }
        else
        {
            ViewApplier style = styles.get(attrId);
            if(style instanceof ColorTintApplier)
                return ((ColorTintApplier)style).tint;
            if(attrId == AppResources.AttrIds.thk_text_color_list || attrId == AppResources.AttrIds.thk_image_tint_color_list)
            {
                int id = attrs.get(attrId);
                if(id != 0)
                {
                    try
                    {
                        return context.getResources().getColorStateList(id);
                    }
                    catch(Exception ex)
                    {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Night mode loads the stored resource. Day mode first asks a DrawableApplier to load through
     * the cache, then falls back to the stored resource id. A missing id (0) or a load failure
     * gives null.
     */
    public final Drawable getDrawable(Context context, DrawableCache cache, int attrId, boolean nightStyle)
    {
        if(nightStyle)
        {
            int id = nightAttrs.get(attrId);
            if(id != 0)
            {
                try
                {
                    return context.getResources().getDrawable(id);
                }
                catch(Exception ex)
                {
                }
            }
            return null;
        }
        else
        {
            ViewApplier style = styles.get(attrId);
            if(style instanceof DrawableApplier)
                return ((DrawableApplier)style).load(cache);
            int id = attrs.get(attrId);
            if(id != 0)
            {
                try
                {
                    return context.getResources().getDrawable(id);
                }
                catch(Exception ex)
                {
                }
            }
            return null;
        }
    }
}
