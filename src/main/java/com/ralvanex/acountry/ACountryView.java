/*
 * A SurfaceView that passes its surface lifecycle callbacks on to an ACountryRenderer and to
 * GameMain. surfaceCreated sets mCreatingStarted and asks the renderer for a new surface. Only
 * when that returns true does it make the context current, notify the game and clear the flag.
 * While the flag stays set, each surfaceChanged retries the creation and surfaceDestroyed does
 * nothing. Touch events are handed to the game through the renderer's runWithContext, and the
 * answer is read back from a small runnable.
 */
package com.ralvanex.acountry;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class ACountryView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * release() sets this to null, and isReady() then reports false.
	 */
	ACountryRenderer  mRender = null;
	
	ACountry 		mActivity;
	/**
	 * mWidth and mHeight are written only while they are still zero, so they keep the first valid
	 * size seen and ignore later resizes.
	 */
	int 			mWidth = 0;
	int 			mHeight = 0;
	GameMain 		mGame;
	
	/**
	 * True from surfaceCreated until the renderer has built a surface; while it stays true,
	 * surfaceChanged retries creation and the other two surface callbacks return early.
	 */
	boolean			mCreatingStarted;
	boolean			mCreatingDone;

	ACountryView(ACountry activity, GameMain game)
    {    	
        super(activity);
		mActivity = activity;
		
        //register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        mGame = game;

        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		mCreatingStarted = false;
        //create the renderer
		mRender = new ACountryRenderer(this, mGame);	
    }

	public void init()
	{
		Logger.info("ACountryView: init");
		mRender.init();
	}
    
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {    	
    	Logger.info("ACountryView: surfaceChanged " + holder.toString() + " format:" + format + " width: " + width + " height: " + height);

    	// Invalid dimensions end the callback before any creation retry, resize or size
    	// bookkeeping.
    	boolean isValidDimentions = DisplayUtils.isDimentionsValid(mActivity, width, height);

	    if( !isValidDimentions )
	    {
	    	Logger.error("ACountryView: invalid dimensions");
	    	return;
	    }		
	    else
	    {
		    // Retries a creation that surfaceCreated could not finish; success clears the flag, so
		    // later calls only resize.
		    if( mRender != null && mCreatingStarted == true )
		    {
		    	try
		    	{
					if( mRender.createNewSurface() )
					{
						makeCurrent();
						mGame.surfaceCreated(holder);
						mCreatingStarted = false;
					}
		    	}
		    	catch(Exception ex)
		    	{
		    		Logger.error("ACountryView: createNewSurface exception: " + ex.getMessage());
		    	}
		    	
		    }

		    if( mRender != null )
		    {
			    // The game's paradigm and scale are set before the renderer resizes, and neither
			    // happens until the renderer is ready.
			    if( isReady() )
			    {
			    	mGame.setParadigmAndScale(width, height);
			    	mRender.resize( width, height );
			    }
	    		
	    		if( mWidth == 0 )
	    		{
	    			mWidth = width;
	    		}
	    		if( mHeight == 0 )
	    		{
	    			mHeight = height;
	    		}
		    }
	    }
    }

    public void surfaceCreated( SurfaceHolder holder )
    {
    	Logger.info("ACountryView: surfaceCreated " + holder.toString());

    	// A second create callback while one is pending is ignored, and surfaceChanged finishes
    	// the job.
    	if( mCreatingStarted == true )
    	{
    		Logger.info("ACountryView: skip");
    		return;
    	}
    	
		mCreatingStarted = true;

		try
    	{
			// On a false result or an exception the flag stays true, so the next surfaceChanged
			// tries again.
			if( mRender.createNewSurface() )
			{
				makeCurrent();
				mGame.surfaceCreated(holder);
				mCreatingStarted = false;
			}
    	}
    	catch(Exception ex)
    	{
    		Logger.error("ACountryView: createNewSurface exception: " + ex.getMessage());
    	}
    }
    
    public void release()
    {
    	Logger.info("ACountryView: release ");
    	// After release, isReady is false, so swap and onTouchEvent do nothing and makeCurrent
    	// skips the renderer.
    	if( mRender != null )
        {
        	mRender.deinit();
        	mRender = null;        	
        }	        
    }
    
    public void surfaceDestroyed( SurfaceHolder holder )
    {
    	Logger.info("ACountryView: surfaceDestroyed " + holder.toString());
    	// While creation is pending, neither the renderer nor the game is told the surface went
    	// away.
    	if( mCreatingStarted == true )
    	{
    		Logger.info("ACountryView: skip");
    		return;
    	}
    	
        if( mRender != null )
        {
        	mRender.destroySurface();
        }

        mGame.surfaceDestroyed(holder);
    }
    
    /**
     * Carries the event in and the game's boolean out, because runWithContext takes a Runnable and
     * returns nothing.
     */
    class TouchRunnable implements Runnable
    {
    	final MotionEvent m_event;
    	public boolean result;
    	
    	public TouchRunnable( MotionEvent event )
    	{
    		m_event = event;
    		result = false;
    	}
    	public void run()
    	{    		
    		result = mGame.onTouchEvent(m_event);
    	}
    };

    /**
     * When not ready the game never sees the event and false is returned; otherwise the game's
     * answer is read from r once runWithContext returns.
     */
    public boolean onTouchEvent( MotionEvent event )
    {
    	boolean result = false;
    	if( isReady() )
    	{
	    	TouchRunnable r = new TouchRunnable(event);
	    	runWithContext(r);
	    	result = r.result;
    	}
    	return result;
    }

    public void swap()
    {
    	if( isReady() )
    	{
		    mRender.swap();
    	}
    }

    public void makeCurrent()
    {
    	if( isReady() )
    	{
	    	if( mRender != null )
	    	{
	    		mRender.makeCurrent();    	
	    	}
    	}
    }

    public void runWithContext(Runnable r)
    {
    	if( mRender != null )
    	{
    		mRender.runWithContext(r);
    	}
    }

    public boolean isReady()
    {    	
    	return (mRender == null) ? false : mRender.isReady(); 
    }

}
