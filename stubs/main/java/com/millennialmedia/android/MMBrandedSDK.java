// Stand-in for Millennial Media's SDK (not served by any registry): logs the conversion (tag
// "Millennial") instead of reporting it.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMBrandedSDK {
    public static void reportConversionWithGoalId(Context context, String goalId) {
        Log.i("Millennial", "conversion goalId=" + goalId + " package=" + context.getPackageName());
    }
}
