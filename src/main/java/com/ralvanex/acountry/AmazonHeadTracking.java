/*
 * Polls head-tracking samples on a Handler every INTERVAL milliseconds between onResume and
 * onPause and passes each one to the optional listener. init must run first. If the manager cannot
 * be created the exception is logged, the manager stays null, isAvailable returns false and
 * onResume and onPause do nothing. A single event object is obtained in onResume, refilled on each
 * tick and recycled in onPause.
 */
package com.ralvanex.acountry;

import android.os.Handler;

import com.amazon.headtracking.HeadTrackingEvent;
import com.amazon.headtracking.HeadTrackingManager;
import com.amazon.headtracking.HeadTrackingPoller;

class AmazonHeadTracking
{
    static final String TAG = "[AmazonHeadTracking]";
    /**
     * Delay in milliseconds between samples, as taken by Handler.postDelayed.
     */
    private static final int INTERVAL = 20;   
    
    public interface IReceiveHeadTrackingDataListener
    {
        void onReceiveHeadTrackingData(HeadTrackingEvent headTrackingEvent);
    }            
    
    public void init( ACountry context )
    {
        try
        {
        	mHeadTrackingManager = HeadTrackingManager.createInstance(context);
        }
        catch (Exception ex)
        {
        	Logger.error(TAG + " No Amazon HeadTrackingManager is available for this application: " + ex.getMessage() );
        }   
    }

    public boolean isAvailable()
    {
    	return (mHeadTrackingManager != null);
    }
    
    public void onResume()
    {
        if (mHeadTrackingManager == null)
        	return;
        
        mHeadTrackingPoller = mHeadTrackingManager.registerPoller();
        mHeadTrackingEvent = HeadTrackingEvent.obtain();
        // A Handler created with no arguments binds to the calling thread's Looper, so the polling
        // runnable runs on the thread that called onResume.
        mUIHandler = new Handler();
        mRefreshUIRunnable = new RefreshUIRunnable();
        mUIHandler.postDelayed(mRefreshUIRunnable, INTERVAL);
    }

    public void onPause()
    {
    	if (mHeadTrackingManager == null)
        	return;

    	// Removing the callback first stops the loop, so no tick samples into the event after it
    	// has been recycled.
    	mUIHandler.removeCallbacks(mRefreshUIRunnable);
        mHeadTrackingEvent.recycle();
        mHeadTrackingManager.unregisterPoller(mHeadTrackingPoller);
    }
    
    public void setReceiveDataListener(IReceiveHeadTrackingDataListener listener)
    {
        mReceiveDataListener = listener;
    }
    
    private IReceiveHeadTrackingDataListener mReceiveDataListener;
    private HeadTrackingEvent mHeadTrackingEvent;
    private HeadTrackingPoller mHeadTrackingPoller;
    private HeadTrackingManager mHeadTrackingManager;
    private Handler mUIHandler;
    private RefreshUIRunnable mRefreshUIRunnable;

    private class RefreshUIRunnable implements Runnable
    {
        @Override
        public void run()
        {
        	// The listener gets the same event object each tick, refilled in place.
        	mHeadTrackingPoller.sample(mHeadTrackingEvent);
        	if (mReceiveDataListener != null)
            {
        		mReceiveDataListener.onReceiveHeadTrackingData(mHeadTrackingEvent);
            }
        	
        	// Reschedules itself, so polling continues until onPause removes the callback.
        	mUIHandler.postDelayed(this, INTERVAL);
        }
    }
}
