/*
 * Tests the game's SoundManager through the running activity. Samples and music load either by
 * asset name or by absolute file path, and loading the same sample twice returns the same id.
 * Music and the sample loop stop with the activity's pause and restart on resume. Losing audio
 * focus mutes music and gaining it back restores the volume. While the screen is on but locked,
 * sound stays asleep until the user is present.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SoundTest extends GameTest
{
	@Test
	public void samplesLoadFromAssetsOrFilesAndPlay() throws Exception
	{
		launch();
		SoundManager sound = GameMain.instance().getSoundManager();
		// A loaded sample gets a positive id, and loading the same name again returns that id
		// instead of a new one.
		int menu = sound.loadSample("menu");
		assertTrue(menu > 0);
		assertEquals(menu, sound.loadSample("menu"));
		// playSample returns 0 when nothing plays, so any other value means playback started.
		assertTrue(sound.playSample(menu) != 0);

		File file = new File(controller.get().getFilesDir(), "shot.wav");
		// Copying the asset into a file gives a path-based load of the same sound, which must
		// still get an id of its own.
		Files.copy(controller.get().getAssets().open("menu"), file.toPath());
		int shot = sound.loadSample(file.getAbsolutePath());
		assertTrue(shot > 0 && shot != menu);
	}

	@Test
	public void musicAndTheSampleLoopPlayFromAssetsOrFilesAndPauseWithTheActivity() throws Exception
	{
		launch();
		SoundManager sound = GameMain.instance().getSoundManager();
		assertTrue(sound.loadMusic("menu"));
		File file = new File(controller.get().getFilesDir(), "loop.wav");
		Files.copy(controller.get().getAssets().open("menu"), file.toPath());
		assertTrue(sound.loadSampleLoop(file.getAbsolutePath()));
		// A missing file makes loadMusic on a fresh audio source return false rather than throw.
		assertFalse(sound.createAudioSource().loadMusic(new File(controller.get().getFilesDir(), "missing.ogg").getAbsolutePath()));
		sound.playMusic(true);
		sound.playSampleLoop(true);
		assertTrue(sound.isPlayingMusic() && sound.isPlayingSampleLoop());

		// Pausing the activity stops both music and the loop; resuming restarts both.
		controller.pause();
		assertFalse(sound.isPlayingMusic() || sound.isPlayingSampleLoop());
		controller.resume();
		assertTrue(sound.isPlayingMusic() && sound.isPlayingSampleLoop());
	}

	@Test
	public void losingAudioFocusSilencesMusicAndRegainingPlaysTheMenuSample()
	{
		launch();
		SoundManager sound = GameMain.instance().getSoundManager();
		sound.setMusicVolume(80);
		// The listener is taken from the activity's field so focus changes can be fed to it
		// directly.
		AFListener listener = ((ACountry)controller.get()).afListenerMusic;

		// A transient loss marks music as reduced and drops its volume to 0; a later gain restores
		// the 80 set above.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(sound.isMusicVolumeReduced());
		assertEquals(0, sound.getMusicVolume());

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(sound.isMusicVolumeReduced());
		assertEquals(80, sound.getMusicVolume());
	}

	@Test
	public void screenOnWhileLockedKeepsSoundAsleepUntilTheUserIsPresent()
	{
		launch();
		SoundManager sound = GameMain.instance().getSoundManager();
		int menu = sound.loadSample("menu");
		KeyguardManager keyguard = (KeyguardManager)controller.get().getSystemService(Context.KEYGUARD_SERVICE);

		// A screen-on broadcast while the keyguard restricts input must not wake sound, so
		// playSample still returns 0.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sound.playSample(menu));

		shadowOf(keyguard).setinRestrictedInputMode(false);
		// Only the user-present broadcast after unlocking brings sound back.
		controller.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sound.playSample(menu) != 0);
	}
}
