/*
 * Plays game audio in three ways: a streaming AudioSource for music, a second one for a looping
 * sample track, and a shared SoundPool for short samples, plus extra sources created on demand.
 * Samples are cached by path in samples_map with a reference count, and a failed asynchronous load
 * clears its entry so the path can be loaded again. The reduced flag forces music and loop volumes
 * to 0 but keeps the stored levels. Sleep mode starts when playback is requested on a locked
 * screen; it pauses the players and refuses samples until setSleepMode(false) resumes them.
 */
package com.ralvanex.acountry;

import android.app.KeyguardManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.PowerManager;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SoundManager {

	/**
	 * Cache record for one sample path, holding the SoundPool id returned by load and how many
	 * loadSample calls share it.
	 */
	private class SampleEntry {
		public int id = -1;
		public int refs = 0;
		public SampleEntry() {};
	}

	class SampleOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener{

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// SoundPool reports 0 for a successful load. Any other status finds the entry holding
			// this id, unloads it and maps its path to null, so the next loadSample for that path
			// starts a fresh load instead of returning a dead id.
			if ( status != 0 ) {
				Logger.error("[SoundManager] failed load sample " + sampleId);
				Set<Map.Entry<String, SampleEntry>> s = samples_map.entrySet();
				Iterator<Map.Entry<String, SampleEntry>> it = s.iterator();
				while ( it.hasNext() ) {
					Map.Entry<String, SampleEntry>m = it.next();
					SampleEntry value = m.getValue();
					if ( value != null && value.id == sampleId ) {
						String name = m.getKey();
						sound_pool.unload(sampleId);
						samples_map.put(name, null);
						break;
					}
				}
			}

		}

	}


	private AudioSource m_music_player = null;
	private AudioSource m_sample_loop_player = null;

	/**
	 * Up to 4 samples can sound at once, all on the music stream.
	 */
	private SoundPool sound_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private Vector<AudioSource> audio_sources = new Vector<AudioSource>();
	private AudioManager audioManager;
	private AssetManager assets;
	/**
	 * Volumes are percentages, and samples are scaled by 0.01 when played, so 70 becomes 0.7.
	 */
	private int samplesVolume = 70;
	private int musicVolume = 70;
	private int sampleLoopVolume = 70;
	private KeyguardManager m_keyguardManager;
	private PowerManager m_powerManager;
	private boolean sleepMode = false;
	Map<String, SampleEntry> samples_map = new HashMap<String, SampleEntry>();
	/**
	 * While true, getMusicVolume and getSampleLoopVolume report 0, but the stored levels are kept
	 * for restoreMusicVolume.
	 */
	boolean musicVolumeReduced = false;

	public SoundManager( AssetManager _assets, AudioManager audioManagerContext) {
		assets = _assets;
		sound_pool.setOnLoadCompleteListener( new SampleOnLoadCompleteListener() );
		m_music_player = new AudioSource( assets );
		m_sample_loop_player = new AudioSource( assets );
	}

	/**
	 * Sources created here are registered so that pauseMusic, resumeMusic and Shutdown reach them;
	 * removeAudioSource takes them out again.
	 */
	AudioSource createAudioSource() {
		AudioSource audio = new AudioSource( assets );
		audio_sources.add(audio);
		return audio;
	}

	public void removeAudioSource(AudioSource audio_source) {
		audio_sources.remove(audio_source);
	}

	public boolean loadMusic(final String path) {
		Logger.info("[SoundManager] start loadMusic, path: " + path);
		return m_music_player.loadMusic(path);
	}

	public boolean loadSampleLoop (final String path) {
		Logger.info("[SoundManager] start loadSampleLoop, path: " + path);
		return m_sample_loop_player.loadMusic(path);
	}

	public void stopMusic() {
		Logger.info("[SoundManager] stopMusic");
		m_music_player.stopMusic();
	}

	public void stopSampleLoop() {
		Logger.info("[SoundManager] stopSampleLoop");
		m_sample_loop_player.stopMusic();
	}

	public int getMusicVolume() {
		return isMusicVolumeReduced() ? 0 : musicVolume; 
	}

	/**
	 * The level is stored even while reduced, but the player gets getMusicVolume(). Setting 50
	 * while reduced sends 0, and restoreMusicVolume later sends 50.
	 */
	public void setMusicVolume(int musicVolume) {
		this.musicVolume = musicVolume;
		m_music_player.setMusicVolume( getMusicVolume() ); 
		if ( isMusicVolumeReduced() ) {
			Logger.info("[SoundManager] (musicVolumeReduced) setMusicVolume:" + musicVolume); 
		} else {
			Logger.info("[SoundManager] setMusicVolume:" + musicVolume); 
		}
	}

	public int getSampleLoopVolume() {
		return isMusicVolumeReduced() ? 0 : sampleLoopVolume;
	}


	/**
	 * Only stored here. The loop player picks it up on the next playSampleLoop, reduceMusicVolume
	 * or restoreMusicVolume.
	 */
	public void setSampleLoopVolume(int sampleLoopVolume) {
		this.sampleLoopVolume = sampleLoopVolume;
	}


	public int getSoundVolume() {
		return samplesVolume;
	}



	public void setSoundVolume(int samplesVolume) {
		this.samplesVolume = samplesVolume;
	}

	public void reduceMusicVolume() {
		musicVolumeReduced = true;
		m_music_player.setMusicVolume( getMusicVolume() );
		m_sample_loop_player.setMusicVolume( getSampleLoopVolume() );
		Logger.info("[SoundManager] reduceMusicVolume");
	}

	public void restoreMusicVolume() {
		musicVolumeReduced = false;
		m_music_player.setMusicVolume( getMusicVolume() );
		m_sample_loop_player.setMusicVolume( getSampleLoopVolume() );
		Logger.info("[SoundManager] restoreMusicVolume");
	}


	public boolean isMusicVolumeReduced() {
		return musicVolumeReduced;
	}

	public void setKeyguardManager(KeyguardManager km) {
		m_keyguardManager = km;
	}

	public void setPowerManager(PowerManager pm) {
		m_powerManager = pm;
	}

	@SuppressWarnings("deprecation")
	public boolean checkLockedScreen() {
		boolean is_locked = false;
		// If either manager is unset, the screen counts as unlocked. Otherwise it is locked when
		// the keyguard restricts input or the screen is off.
		if(m_keyguardManager!= null && m_powerManager!= null) {
			boolean kg_locked = m_keyguardManager.inKeyguardRestrictedInputMode();  
			boolean pm_locked = !m_powerManager.isScreenOn();
			if (kg_locked || pm_locked) {
				Logger.info("[SoundManager] screen locked");
				is_locked = true;
			}
		}
		return is_locked;
	}

	public void playMusic ( boolean looping ) {
		Logger.info("[SoundManager] playMusic");
		// On a locked screen the music is not started; sleep mode is entered instead, which pauses
		// the players.
		if( !checkLockedScreen() ) 
		{
			m_music_player.playMusic(looping);
		} else {
			setSleepMode(true);
		}
		// The volume is pushed whether or not playback started, so a reduced state applies at
		// once.
		m_music_player.setMusicVolume( getMusicVolume() );
	}

	public void playSampleLoop ( boolean looping ) {
		Logger.info("[SoundManager] playSampleLoop");
		if( !checkLockedScreen() )
		{
			m_sample_loop_player.playMusic(looping);
		} else {
			setSleepMode(true);
		}
		m_sample_loop_player.setMusicVolume( getSampleLoopVolume() );

	}

	/**
	 * Besides pausing or resuming the players, the flag makes playSample and playSampleExt return
	 * 0 without playing.
	 */
	public void setSleepMode ( boolean _sleep_mode) {
		Logger.info("[SoundManager] setSleepMode");
		sleepMode = _sleep_mode;
		if( _sleep_mode ) {
			Logger.info("[SoundManager] setSleepMode sleep");
			pauseMusic();
			pauseSampleLoop();
		} else {
			Logger.info("[SoundManager] setSleepMode resume after sleep");
			resumeMusic();
			resumeSampleLoop();
		}
	}

	public void pauseMusic() {
		Logger.info("[SoundManager] pauseMusic");
		m_music_player.pauseMusic();
		// Extra sources follow the music player; the sample loop is paused separately by
		// pauseSampleLoop.
		for(AudioSource a : audio_sources) {
			Logger.info("[SoundManager] AudioSource pauseMusic" );
			a.pauseMusic();
		}
	}


	public void resumeMusic() {
		Logger.info("[SoundManager] resumeMusic");
		m_music_player.resumeMusic();

		for(AudioSource a : audio_sources) {
			Logger.info("[SoundManager] AudioSource resumeMusic" );
			a.resumeMusic();
		}

	}



	public void pauseSampleLoop() {
		Logger.info("[SoundManager] pauseSampleLoop");
		m_sample_loop_player.pauseMusic();

	}


	public void resumeSampleLoop() {
		Logger.info("[SoundManager] resumeSampleLoop");
		m_sample_loop_player.resumeMusic();
	}

	public boolean isPlayingMusic() {
		return m_music_player.isPlayingMusic();
	}

	public boolean isPlayingSampleLoop() {
		return m_sample_loop_player.isPlayingMusic();
	}

	public int loadSample (final String path) {
		Logger.info("[SoundManager] start loadSample, path: " + path);
		// A path that is already cached returns its existing id and bumps refs instead of loading
		// twice.
		SampleEntry obj = samples_map.get(path);
		int result = -1;
		if ( obj == null ) {
			try {
				AssetFileDescriptor afd = null;

				try {
					// openFd throws FileNotFoundException when the path is not an asset, which
					// leaves afd null and sends the load to the file-system branch below.
					afd = assets.openFd(path);
				} catch (FileNotFoundException e) {
					// not in assets: fall back to loading from the file system
				}

				if ( afd != null ) {
					// The id is cached at once even though SoundPool loads asynchronously; a
					// failed load is cleaned up later by SampleOnLoadCompleteListener.
					result = sound_pool.load(afd, 1);
					obj = new SampleEntry();
					obj.id = result;
					obj.refs = 1; 
					samples_map.put(path, obj);
					afd.close();
					Logger.info("[SoundManager] success loadSample (assets), id: " + Integer.toString(result) + ", path: " + path);
				}
				else  {
					result = sound_pool.load(path, 1);
					// A non-positive id from SoundPool means the file could not be queued, which
					// callers see as -1 with nothing cached.
					if ( result <= 0 ) {
						Logger.error("[SoundManager] error loadSample (fs), path: " + path);
						result = -1;
					} else {
						Logger.info("[SoundManager] success loadSample (fs), path: " + path);
						obj = new SampleEntry();
						obj.id = result;
						obj.refs = 1; 
						samples_map.put(path, obj);
					}
				}

			} catch (Exception ex ) {
				// Any other exception, for example from close, also yields -1.
				Logger.error("[SoundManager] error loadSample, path: " + path + ", error: " + ex.toString());
				result = -1;
			}

		} 
		else    {
			obj.refs++;
			result = obj.id;
		}
		return result;
	}


	public int playSample (int sample_id ) {
		Logger.info("[SoundManager] playSample id = " + Integer.toString( sample_id ));
		int streamID = 0;
		if ( ! sleepMode ) {
			// Both channels use the stored percentage (70 gives 0.7f), at priority 1, with no
			// looping and normal rate. The result is 0 when sleeping or when SoundPool cannot
			// play.
			streamID = sound_pool.play(sample_id, getSoundVolume() * 0.01f, getSoundVolume() * 0.01f, 1, 0, 1.0f);
			if ( 0 == streamID ) {
				Logger.info("[SoundManager] playSample failed id = " + Integer.toString( sample_id ));
			}
		} else {
			Logger.info("[SoundManager] playSample is canceled cause sleep mode is active");
		}

		return streamID;
	}



	/**
	 * Like playSample, but with separate left and right percentages: 100 and 30 give 1.0f and
	 * 0.3f.
	 */
	public int playSampleExt (int sample_id, int leftVolume, int rightVolume ) {
		int streamID = 0;
		if ( ! sleepMode ) {
			streamID = sound_pool.play(sample_id, leftVolume * 0.01f, rightVolume * 0.01f, 1, 0, 1.0f);
			if ( 0 == streamID ) {
				Logger.info("[SoundManager] playSample failed");
			}
		} else {
			Logger.info("[SoundManager] playSampleExt is canceled cause sleep mode is active");
		}

		return streamID;
	}

	public void stopSample (int sample_id ) {
		Logger.info("[SoundManager] stopSample");
		sound_pool.stop(sample_id);
	}

	public void releaseSample (int sample_id ) {
		Logger.info("[SoundManager] releaseSample");
	}

	public void Shutdown() {
		Logger.info("[SoundManager] Shutdown");
		sound_pool.release();
		m_music_player.Shutdown();
		m_sample_loop_player.Shutdown();
		for(AudioSource a : audio_sources) {
			a.Shutdown();
		}
	}
}
