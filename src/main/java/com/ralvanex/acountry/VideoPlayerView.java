/*
 * Hosts a full-size VideoViewExtended that plays one video and reports its end to IVideoCallbacks.
 * Playback starts as soon as the player is prepared. A normal finish passes mCloseAtEnd to
 * onVideoEnded (true unless setCloseAtEnd changed it), while an error always passes true. A
 * MediaController is attached but hidden, and onLayout stretches the video over the whole view.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class VideoPlayerView extends RelativeLayout implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
    
    protected VideoViewExtended vidView;
    protected IVideoCallbacks mCallbacks;
    private MediaController mController;

    private boolean mCloseAtEnd;

    public VideoPlayerView(Context context, String aNamePlayerHelp, IVideoCallbacks callbacks) {
        super(context);

        mCallbacks = callbacks;
        
        mCloseAtEnd = true;
        
        setBackgroundColor(0xFAE104);
        // Alpha 0 makes the layout's own background fully transparent.
        getBackground().setAlpha(0);

        vidView = new VideoViewExtended(context);
        String vidAddress = getResourcePath(aNamePlayerHelp);

        Uri vidUri = Uri.parse(vidAddress);
        vidView.setVideoURI(vidUri);
        Logger.info("[VideoPlayerView] show video from " + vidAddress);
        // The video surface is drawn above the window, so other views do not cover it.
        vidView.setZOrderOnTop(true);
        vidView.setZOrderMediaOverlay(true);
        vidView.setBackgroundColor(Color.BLACK);
        vidView.getBackground().setAlpha(0);
        vidView.setOnPreparedListener(this);
        vidView.setOnCompletionListener(this);
        vidView.setOnErrorListener(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        
        vidView.setLayoutParams(layoutParams);

        addView(vidView);

        // set the media controller in the VideoView
        mController = new MediaController(context, false);
        mController.setAnchorView(vidView);
        vidView.setMediaController(mController);
        // The controller stays hidden, so no playback controls are shown.
        mController.setVisibility(GONE);
   
        addWidgets();
    }

    /**
     * An empty hook run last in the constructor, after vidView is added, so an override can place
     * extra views over the video.
     */
    public void addWidgets() {
    }
    
    public String getResourcePath(String aDefault)
    {
        String location = "";
        
        // location starts empty, so the condition holds and the given name is returned unchanged
        // as the video address.
        if( (!aDefault.contains("kakao_splash_video")) || location.isEmpty() )
        {
            location = aDefault;
        }
        
        return location;
    }

    public void setCloseAtEnd(boolean bool)
    {
        mCloseAtEnd = bool;
    }
    
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.info("[VideoPlayerView] video prepared");
        
        vidView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.info("[VideoPlayerView] error happened during video playing: " + what);
        
        if ( mCallbacks != null) {
            mCallbacks.onVideoEnded(true);
        }
        
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion and the callback fires only once.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	Logger.info("[VideoPlayerView] video completed");

    	if ( mCallbacks != null) {
    	    mCallbacks.onVideoEnded(mCloseAtEnd);
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.info("[VideoPlayerView] size " + r + " " + b);
        // Children are laid out in local coordinates: for l=100 and r=1380 the video spans 0 to
        // 1280.
        vidView.layout(0, 0, r - l, b - t);
    }
}
