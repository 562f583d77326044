/*
 * Tests the video views opened by PlatformUI over the game. A cinema video closes either at
 * completion or after the user confirms a stop dialog. The preloader can be told to stay open at
 * its end and is closed when the activity pauses. Each end is reported to the engine once as
 * videoEnded, with true when playback completed and false when it was stopped or closed.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageButton;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VideoTest extends GameTest
{
	@Test
	public void cinemaVideoPlaysOverTheGameAndEndsClosed()
	{
		launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		assertTrue(ui.openVideoPlayerDlg("example.com/intro.mp4"));
		CinemaVideoView video = (CinemaVideoView)lastContentView();
		assertEquals("http://example.com/intro.mp4", video.getResourcePath("example.com/intro.mp4"));

		// Completion removes the view and reports true.
		video.onCompletion(null);
		assertFalse(lastContentView() instanceof VideoPlayerView);
		assertEquals(Arrays.asList("videoEnded true"), engineCallsOf("videoEnded"));
	}

	@Test
	public void closeButtonAsksAndYesClosesTheVideo()
	{
		launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		ui.openVideoPlayerDlg("http://example.com/intro.mp4");
		CinemaVideoView video = (CinemaVideoView)lastContentView();
		// The close button is the view's second child.
		ImageButton close = (ImageButton)video.getChildAt(1);
		close.performClick();

		AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertEquals("Stop the video?", shadowOf(confirm).getMessage().toString());
		// Yes closes the video once the main looper idles, and the stop is reported as false.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(lastContentView() instanceof VideoPlayerView);
		assertEquals(Arrays.asList("videoEnded false"), engineCallsOf("videoEnded"));
	}

	@Test
	public void preloaderStaysOpenWhenToldAndPauseClosesIt()
	{
		launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		ui.openPreloaderVideoDlg("/sdcard/preloader.mp4");
		VideoPlayerView video = (VideoPlayerView)lastContentView();
		// With close-at-end off, completion leaves the view in place but still reports true, as
		// the final list shows.
		ui.setVideoCloseAtEnd(false);
		video.onCompletion(null);
		assertTrue(lastContentView() == video);

		controller.pause();
		assertFalse(lastContentView() instanceof VideoPlayerView);
		// Pause already closed the player, so closing again finds nothing and returns false.
		assertFalse(ui.closeVideoPlayer());
		assertEquals(Arrays.asList("videoEnded true", "videoEnded false"), engineCallsOf("videoEnded"));
	}
}
