// Stand-in for the AdvSmaad conversion SDK (not served by any registry): logs the conversion
// (tag "AdvSmaad") instead of sending it.
package jp.gmotech.smaad;

import android.content.Context;
import android.util.Log;

public class AdvSmaad {
    public boolean checkMobileIdentity = false;
    private final Context context;
    private boolean check = false;

    public AdvSmaad(Context context) {
        this.context = context;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void doConvNetwork() {
        Log.i("AdvSmaad", "conversion package=" + context.getPackageName() + " check=" + check + " mobileIdentity=" + checkMobileIdentity);
    }
}
