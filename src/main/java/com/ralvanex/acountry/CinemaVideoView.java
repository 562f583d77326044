package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralvanex.west3d.R;

public class CinemaVideoView extends VideoPlayerView {

    private ImageButton button;
    private ProgressDialog mSpinner;
    private AlertDialog confDlg;

    /**
     * Alpha 178 out of 255 leaves the black backdrop and the video view about 70% opaque. The
     * confirmation dialog is built here, once, and reused on every close request.
     */
    public CinemaVideoView(Context context, String url, IVideoCallbacks callbacks) {

        super(context, url, callbacks);
        intConfDlg();

        setBackgroundColor(0xFF000000);
        getBackground().setAlpha(178);

        vidView.getBackground().setAlpha(178);
    }

    
    public String getResourcePath(String url){
        return add_url_prefix(url);
    }
    
    /**
     * The spinner is shown at once and cannot be dismissed by an outside touch; only onPrepared,
     * the rendering-start info or onError hide it.
     */
    public void addWidgets() {
        button = new ImageButton(getContext());
//        create spinner view 
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setCanceledOnTouchOutside(false);

        mSpinner.setMessage("Loading...");

        button.setBackgroundResource(R.drawable.close_button);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(rl);
        addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pressed image stays in place while the dialog is open; the "no" button and
                // the cancel listener swap it back.
                showExitConfirmationDlg();
                if (button != null) {
                    button.setBackgroundResource(R.drawable.close_button_pressed);
                }
            }
        });
        mSpinner.show();
    }

    /**
     * Both buttons call cancel, so the cancel listener's image reset also runs after "yes", and
     * after the Back key because the dialog is cancelable. Only "yes" reports onVideoClosed.
     */
    private void intConfDlg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.video_close_alert_text);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.quit_alert_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (mCallbacks != null) {
                    mCallbacks.onVideoClosed();
                }
            }
        });
        builder.setNegativeButton(R.string.quit_alert_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (button != null) {
                    button.setBackgroundResource(R.drawable.close_button);
                }
                dialog.cancel();
            }
        });

        confDlg = builder.create();
        confDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (button != null) {
                    button.setBackgroundResource(R.drawable.close_button);
                }        
            }
        });
    }

    private void showExitConfirmationDlg() {
        if (confDlg != null && !confDlg.isShowing()) {
            confDlg.show();
        }
    }

    /**
     * MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17 (JELLY_BEAN_MR1). Below that, the
     * spinner and backdrop are cleared as soon as the video is prepared; from API 17 on, they wait
     * for the first rendered frame. Background color 0 makes the video view transparent so the
     * picture is no longer dimmed.
     */
    public void onPrepared(MediaPlayer mp) {
        Logger.info("[CinemaVideoView] video prepared");        
        super.onPrepared(mp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (vidView != null) {
                vidView.seekTo(0);
                vidView.setBackgroundColor(0);
            }
            if (mSpinner != null) {
                if (mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }
            }
        } else {
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Logger.info("[CinemaVideoView] video on preparing state " + what);
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        Logger.info("[CinemaVideoView] video start rendering");
                        if (vidView != null) {
                            vidView.setBackgroundColor(0);
                        }
                        if (mSpinner != null) {
                            if (mSpinner.isShowing()) {
                                mSpinner.dismiss();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion and onVideoEnded is not reported for a failed video.
     */
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        Logger.info("[CinemaVideoView] error happened during video playing: " + arg1);
        if (mSpinner != null) {
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(android.R.string.VideoView_error_title);
        builder.setMessage(android.R.string.VideoView_error_text_unknown);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (mCallbacks != null) {
                    mCallbacks.onVideoClosed();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }

    public void onCompletion(MediaPlayer player) {
        Logger.info("[CinemaVideoView] video completed");
        if (mCallbacks != null) {
            mCallbacks.onVideoEnded(true);
        }
    }

    /**
     * The scheme is searched for anywhere in the lower-cased string, not only at its start.
     */
    private String add_url_prefix(String url) {
        StringBuilder str = new StringBuilder();
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.contains("http://") && !lowerUrl.contains("https://")) {
            str.append("http://");
        }
        str.append(url);
        return str.toString();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.info("[CinemaVideoView] size " + right + " " + bottom);
        vidView.layout(left, top, right, bottom);
        // The button is a square of width right/24 in the top-right corner; for example,
        // right=1920 and top=0 give 80 pixels spanning x 1840 to 1920 and y 0 to 80.
        button.layout(right - right / 24, top, right, right / 24);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Logger.info("[CinemaVideoView] onKey pressed");

        // Back is consumed before any input method sees it. It arrives for both key down and key
        // up, but showExitConfirmationDlg skips a dialog that is already showing, so only one
        // dialog opens.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            showExitConfirmationDlg();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
