/*
 * Wraps one MediaPlayer for background music, loaded from the assets or, failing that, from a
 * file-system path. loadMusic resets the player and sets mLoaded, and playMusic does nothing until
 * it is true. The mStopped and mPaused flags let play and resume prepare the player again after a
 * stop. Per-channel volume is kept as a 0–100 value and applied again on each play. Most methods
 * catch and log exceptions instead of throwing.
 */
package com.ralvanex.acountry;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioSource 
{
	private MediaPlayer  music_player = new MediaPlayer();
	private AssetManager assets = null;
	
	/**
	 * Percent values, scaled by 0.01 for MediaPlayer.setVolume; for example 50 becomes 0.5f.
	 */
	private int musicVolumeLeft = 100;
	private int musicVolumeRight = 100;
	
	private boolean mPaused = false;
	private boolean mStopped = false;
	private boolean mLoaded = false;

	private String mDataSourceName;
	
	public AudioSource(AssetManager assets_in)
	{
		assets = assets_in;
	}

	public boolean loadMusic(String file)
	{
		// mLoaded is cleared first, so any failure below leaves playMusic inert; reset() returns
		// the player to the idle state that setDataSource requires.
		mLoaded = false;
		mDataSourceName = file;
		
		try
		{
			music_player.reset();
			
			AssetFileDescriptor afd = null;
			try
			{
				// A FileNotFoundException leaves afd null, and the name is then tried as a
				// file-system path.
				afd = assets.openFd(file);
			}
			catch(FileNotFoundException e) {}
			
			if (afd != null)
			{
				try
				{
					music_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					music_player.prepare();
				}
				finally
				{
					// The descriptor is closed even if setDataSource or prepare throws; that
					// exception then reaches the outer catch with mLoaded still false.
					afd.close();
				}
				
				mLoaded = true;
				
				Logger.info("[AudioSource] success loadMusic (assets), path: " + file);
			}
			else
			{
				try
				{
					music_player.setDataSource(file);
					music_player.prepare();
					
					mLoaded = true;
					
					Logger.info("[AudioSource] success loadMusic (fs), path: " + file);
				}
				catch(IOException e) 
				{
					Logger.error("[AudioSource] error loadMusic (fs), path: " + file + ", error: " + e.toString());
				}
			}
			
			return mLoaded;
		
		}
		catch (Exception ex)
		{
			Logger.error("[AudioSource] error loadMusic, path: " + file + ", error: " + ex.toString());
		}

		return false;
	}
	
	private void prepareMusic()
	{
		try
		{
			music_player.prepare();
		}
		catch (Exception e)
		{
			Logger.error("[AudioSource] prepareMusic error: " + e.toString());
		}
	}
	
	public void stopMusic()
	{
		try
		{
			music_player.stop();
			
			// A stopped player must be prepared before it can start again; this flag makes
			// playMusic and resumeMusic do that.
			mStopped = true;
		}
		catch (Exception e)
		{
			Logger.error("[AudioSource] stopMusic error: " + e.toString());
		}
	}


	public void setMusicVolume(int value)
	{
		Logger.info("[AudioSource] setVolume: " + value);
		setMusicVolumeExt(value, value);
	}
	
	public void setMusicVolumeExt(int valueLeft, int valueRight)
	{
		musicVolumeLeft = valueLeft;
		musicVolumeRight = valueRight;

		try
		{
			music_player.setVolume(musicVolumeLeft*0.01f, musicVolumeRight*0.01f);
		}
		catch (Exception e)
		{
			Logger.error("[AudioSource] setMusicVolumeExt error: " + e.toString());
		}
	}
	
	public void pauseMusic()
	{
		try
		{
			// Pausing only a playing player means mPaused is set only by a real pause here.
			if (isPlayingMusic())
			{
				music_player.pause();
				
				mPaused = true;
			}
		}
		catch (Exception e)
		{
			Logger.error("[AudioSource] pauseMusic error: " + e.toString());
		}
	}
	
	public void resumeMusic()
	{
		try
		{
			// Resume does nothing unless pauseMusic paused playback; if a stop came after the
			// pause, the player is prepared first.
			if (mPaused)
			{
				if (mStopped)
				{
					prepareMusic();
					
					mStopped = false;
				}
				
				music_player.start();
				
				mPaused = false;
			}
		}
		catch (Exception e)
		{
			Logger.error("[AudioSource] resumeMusic error: " + e.toString());
		}
	}

	public boolean isPlayingMusic()
	{		
		try
		{
			return music_player.isPlaying();
		}
		catch (Exception e) { }
        return false;
	}
	
	public void playMusic(final boolean loop)
	{
		try
		{
			Logger.info("[AudioSource] start playMusic, path: " + mDataSourceName);
			
			if (mLoaded)
			{
				if (mStopped)
				{
					prepareMusic();
					
					mStopped = false;
				}

				// On API level 21 looping is done by hand: when playback completes, the listener
				// releases the player, builds a new one, reloads mDataSourceName and plays again
				// with loop true.
				if (loop && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
				{
					music_player.setLooping(false);
					
					music_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				        @Override
				        public void onCompletion(MediaPlayer mp) {
				        	music_player.stop();
				        	music_player.release();
							music_player = new MediaPlayer();
							loadMusic(mDataSourceName);							
				        	playMusic(true);
				        }
				    });
				}
				else
				{
					music_player.setLooping(loop);
				}

				music_player.start();

				// Applies the stored volume again after start, so a player rebuilt by the
				// completion listener plays at the same levels.
				setMusicVolumeExt(musicVolumeLeft, musicVolumeRight);
			}
		}
		catch (Exception e)
		{
			Logger.error("[AudioSource] playMusic error: " + e.toString());			
		}
	}
	
	public void Shutdown()
	{
		music_player.stop();
		music_player.release();
	}
}
