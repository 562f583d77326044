/*
 * A VideoView that refuses forward seeks, so playback can only be rewound.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.widget.VideoView;

public class VideoViewExtended extends VideoView{

    public VideoViewExtended(Context context) {
        super(context);

    }

	public boolean canSeekForward() {
        return false;
    }
    
    public void seekTo(int msec)
    {
        int currentSecond = getCurrentPosition();
        // Positions are in milliseconds: at 5000, seekTo(3000) rewinds but seekTo(8000) is
        // ignored.
        if( msec < currentSecond )
            super.seekTo(msec);
    }
}
