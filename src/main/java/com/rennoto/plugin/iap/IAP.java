/*
 * Offers one static helper that posts a task to the main thread's looper.
 */
package com.rennoto.plugin.iap;

import android.os.Handler;
import android.os.Looper;

public class IAP {

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
