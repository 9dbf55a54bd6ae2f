/*
 * Small UI helpers: coloured HTML text, readable sizes, short toasts and a free-space check.
 */
package com.meldatra.manager.font.util;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

public class UiUtils {

    /** The format string fmt with each of args shown in the colour resource color. */
    public static CharSequence getColorText(Context context, int fmt, int color, String[] args) {
        // Drops the alpha byte so the colour prints as six hex digits.
        int rgb = context.getResources().getColor(color) & 0xFFFFFF;
        Object[] coloredArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Escaping keeps any markup inside an argument as plain text.
            coloredArgs[i] = String.format("<font color=\"#%06X\">%s</font>", rgb,
                    TextUtils.htmlEncode(args[i]));
        }
        // fromHtml turns each font colour tag into a foreground colour span.
        return Html.fromHtml(context.getString(fmt, coloredArgs));
    }

    /** For example 2621440 gives "2.50 MB". */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Below 1024 bytes the exact count is printed, so 512 gives "512 B". Sizes of 1024 GB and
        // up stay in GB. The decimal separator follows the default locale.
        return unit == 0 ? bytes + " B" : String.format("%.2f %s", size, units[unit]);
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public static boolean hasEnoughSpace(long bytes, String dir) {
        // A path that names no partition reports 0 usable space.
        return new File(dir).getUsableSpace() >= bytes;
    }
}
