/*
 * Binds an object to its views by reflection. Fields annotated ViewById receive findViewById
 * results from a root view. Methods annotated Click or LongClick become listeners on the views
 * with their ids. Only members declared by the target's own class are scanned, not inherited ones.
 * injectActivity uses the window's decor view as root, so the content view must already be set or
 * the lookups return null.
 */
package com.draroza.base.common;

import android.app.Activity;
import android.view.View;

import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.LongClick;
import com.draroza.base.annotation.ViewById;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ViewInjector {
    public static void injectActivity(Activity activity) {
        View root = activity.getWindow().getDecorView();
        injectViews(activity, root);
        bindClickEvents(activity, root);
    }

    public static void injectViews(Object target, View root) {
        for (Field field : target.getClass().getDeclaredFields()) {
            ViewById annotation = field.getAnnotation(ViewById.class);
            if (annotation == null) {
                continue;
            }
            // id() wins unless it equals -1, in which case value() is used. An id with no view
            // under root stores null in the field.
            int id = annotation.id() != -1 ? annotation.id() : annotation.value();
            field.setAccessible(true);
            try {
                field.set(target, root.findViewById(id));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void bindClickEvents(final Object target, View root) {
        for (final Method method : target.getClass().getDeclaredMethods()) {
            Click click = method.getAnnotation(Click.class);
            LongClick longClick = method.getAnnotation(LongClick.class);
            if (click == null && longClick == null) {
                continue;
            }
            method.setAccessible(true);
            // A method carrying both annotations gets only the click listener; its LongClick is
            // ignored.
            int[] ids = click == null ? longClick.value() : click.viewId() != -1 ? new int[]{click.viewId()} : click.value();
            for (int id : ids) {
                View view = root.findViewById(id);
                // Ids with no view under root are skipped without error.
                if (view == null) {
                    continue;
                }
                if (click != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invoke(target, method, v);
                        }
                    });
                } else {
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Object result = invoke(target, method, v);
                            // A void method returns null, which counts as consumed (true). Only a
                            // Boolean false result lets the long click pass on.
                            return !(result instanceof Boolean) || (Boolean) result;
                        }
                    });
                }
            }
        }
    }

    private static Object invoke(Object target, Method method, View view) {
        try {
            // A method may take no parameter, or one that receives the clicked view. Any
            // reflection or method exception is rethrown as RuntimeException.
            return method.getParameterTypes().length == 0 ? method.invoke(target) : method.invoke(target, view);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
