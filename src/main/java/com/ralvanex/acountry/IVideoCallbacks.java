package com.ralvanex.acountry;

/**
 * What a video view reports to its owner: the end of the video (close says whether the view is to
 * be closed) and the user closing it.
 */
public interface IVideoCallbacks
{
	void onVideoEnded(boolean close);
	void onVideoClosed();
}
