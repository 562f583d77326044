/*
 * Shows a screen whose one button, after a yes/no confirmation, deletes the files in the app's
 * cache directory as resolved by ApplicationActivityDirectory from freshly initialized
 * Preferences. Deletion recurses into subfolders, and any error is swallowed without a message.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralvanex.west3d.R;

import java.io.File;

public class ManageSpaceActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_space);
        createButtons();
    }

    protected void createButtons()
    {
        Button manageSpaceClearCache = (Button)findViewById(R.id.manageSpaceClearCache);

        manageSpaceClearCache.setOnClickListener(createModalDialog(
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int x)
                {
                    removeAllCacheFilesCallback();
                }
            }
        ));
    }

    protected View.OnClickListener createModalDialog(DialogInterface.OnClickListener action)
    {
        // The dialog is built once, during button setup, and shown on each click; the negative
        // button has no action, so "no" only dismisses it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.clearAllCacheAlertCaption))
            .setMessage(getString(R.string.clearAllCacheAlertText))
            .setPositiveButton(getString(R.string.quit_alert_yes), action)
            .setNegativeButton(getString(R.string.quit_alert_no), null);

        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alert.show();
            }
        };
    }

    protected void removeAllCacheFilesCallback()
    {
        Preferences prefs = new Preferences(getBaseContext());
        // The Preferences are initialized before ApplicationActivityDirectory uses them to resolve
        // the cache path.
        prefs.init();
        ApplicationActivityDirectory manager =
            new ApplicationActivityDirectory(prefs, getBaseContext());

        // Any exception from resolving the path or deleting is swallowed, so a failure leaves the
        // screen unchanged and shows nothing.
        try {
            File cache = new File(manager.getCacheDirectory());
            removeDirectory(cache);
        }
        catch (Exception e) {
        }
    }

    /**
     * Deletes files at every depth but leaves the directories themselves, including the root, in
     * place; a missing path or a plain file does nothing, and delete() results are ignored.
     */
    protected void removeDirectory(File directory)
    {
        if (directory.exists() && directory.isDirectory()) {
            File[] cachecontent = directory.listFiles();
            for (File cachefile: cachecontent) {
                if (cachefile.isDirectory()) {
                    removeDirectory(cachefile);
                }
                else {
                    cachefile.delete();
                }
            }
        }
    }
}
