/*
 * Adjusts the game's music when audio focus changes. A gain restores the music volume and replays
 * the "menu" sample, and each of the three loss kinds lowers it. Calls are serialized on the
 * listener instance, and a missing game or sound manager, or any exception, is only logged.
 */
package com.ralvanex.acountry;

import android.media.AudioManager;

class AFListener implements AudioManager.OnAudioFocusChangeListener
{
	GameMain game_main = null;

	public AFListener(GameMain game)
	{
		game_main = game;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) 
	{
		synchronized(this)
		{
			try
			{
			    if( game_main == null || game_main.getSoundManager() == null )
			    {
		    		Logger.error(" onAudioFocusChange: null sound objects " );
			    }
			    else
			    {
			    	Logger.info(" onAudioFocusChange" );
			        // Focus codes other than the four handled here change nothing but still log
			        // completion.
			        switch (focusChange) 
			        {
			            case AudioManager.AUDIOFOCUS_GAIN: 
			            {
			            	game_main.getSoundManager().restoreMusicVolume();
			            	
			        		int bgId = game_main.getSoundManager().loadSample("menu");
			        		// loadSample's -1 result is treated as failure, so the sample is
			        		// played only with a valid id.
			        		if (bgId != -1)
			        		{
			        			game_main.getSoundManager().playSample(bgId);
			            	}
			        		
			            	Logger.info(" AUDIOFOCUS_GAIN" );
			                break;
			            }
			            case AudioManager.AUDIOFOCUS_LOSS:
			            {
			            	game_main.getSoundManager().reduceMusicVolume();
			            	Logger.info(" AUDIOFOCUS_LOSS" );
			                break;
			            }
			            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			            {
			            	game_main.getSoundManager().reduceMusicVolume();
			            	Logger.info(" AUDIOFOCUS_LOSS_TRANSIENT" );
			                break;
			            }
			            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			            {			            	
			            	game_main.getSoundManager().reduceMusicVolume();
			            	Logger.info(" AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK" );
				    		break;
				        }
			        }
			        
			        Logger.info(" onAudioFocusChange complete" );
			        
			    }			    
			}
			catch( Exception ex ) 
			{
		    	Logger.error("[ACTIVITY] onAudioFocusChange exception: " + ex.getMessage());
			}
		}
	}
}
