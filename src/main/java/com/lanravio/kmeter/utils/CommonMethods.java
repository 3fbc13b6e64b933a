/*
 * Static helpers that keep no state of their own; each one hands off to an Android service or
 * compat class, so callers need no version or null checks. The one-argument closeKeyboard picks a
 * view and passes it to the two-argument form.
 */
package com.lanravio.kmeter.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Small static helpers shared by the screens: logs, toasts, keyboard and resources.
 */
public final class CommonMethods {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private CommonMethods() {
    }

    public static void showLogs(String tag, String msg) {
        // String.valueOf prints a null msg as the text "null" instead of passing null to Log.d.
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Shows a short toast; nothing happens without a context.
     */
    public static void showToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard of the focused view, or of the window when nothing has focus.
     */
    public static void closeKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        closeKeyboard(activity, view);
    }

    public static void closeKeyboard(Activity activity, View view) {
        // getSystemService may return null, and then nothing is hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Flag 0 also hides a keyboard that was shown explicitly; the view only supplies its
            // window token.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getColorWrapper(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawableWrapper(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // From Android N on, the flags overload is used, and FROM_HTML_MODE_LEGACY keeps the
        // spacing of the one-argument form used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
