/*
 * Sends ids of the form "event label" to StatService, split at spaces. For example, "a click"
 * gives event "a" and label "click"; ids with no space are dropped.
 */
package com.solrodor.knight.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.mobstat.StatService;

public class StatUtils {
    public static void recordEvent(@NonNull Context context, @NonNull String id) {
        String[] splits = id.split(" ");
        if (splits.length > 1) {
            StatService.onEvent(context, splits[0], splits[1]);
        }
    }
}
