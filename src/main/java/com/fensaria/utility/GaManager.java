package com.fensaria.utility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GaManager {
	 static String LOG_TAG ="GaManager";
	// Preference name
    private static final String TRACKING_PREF_KEY = "trackingPreference";

	private static Activity mActivity;
	private static Tracker mTracker;
	private static String mTrackId;
	private static GoogleAnalytics mGa;
	private static boolean mIsDryRun;
	// SharedPreferences keeps its listeners weakly: this one is held here.
	private static SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;

    /**
     * mIsDryRun is never assigned, so dry run stays false and hits are sent.
     */
    public static void initializeGa(final Activity activity) {
        mActivity = activity;
        mGa = GoogleAnalytics.getInstance(mActivity);
        mGa.setDryRun(mIsDryRun);
        mGa.getLogger().setLogLevel(0);
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The choice stored by an earlier run holds from the start.
        mGa.setAppOptOut(prefs.getBoolean(TRACKING_PREF_KEY, false));
        // Changing the trackingPreference key turns app opt-out on or off. A missing value counts
        // as false.
        prefs.registerOnSharedPreferenceChangeListener(mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (TRACKING_PREF_KEY.equals(key)) {
                    GoogleAnalytics.getInstance(activity.getApplicationContext()).setAppOptOut(sharedPreferences.getBoolean(key, false));
                }
            
            }});
    }

    /**
     * initializeGa must run first, because mGa is dereferenced here.
     */
    public static void SetProperty(String trackId,String title)
    {
    	mTracker = mGa.newTracker(mTrackId = trackId);
    	if (mTracker != null) {
    		// document title
    		mTracker.set("&dt", title);
        }

        // The reporter wraps the current default handler, so each call to this method adds another
        // reporter to the chain.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
        		mTracker, // GA tracker.
        		Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
        		mActivity)); // Runtime state used to report crashes.
    }
    
    public static void SetUserId(String user)
    {
    	if(mTracker!=null)
    	{
    		// The user value is stored under the user id key "&uid" on the tracker. A screen view is
    		// then sent so the value goes out with a hit.
    		mTracker.set("&uid", user);
       		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    
    public static void SetScreenName(String screenName)
    {
    	if(mTracker!=null)
    	{
    		mTracker.setScreenName(screenName);
    		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
    }
    
    public static void SetDimension(String userRank)
    {
    	// The rank is sent as custom dimension 1, attached to a screen view hit.
    	if(mTracker != null) {
            mTracker.send(new HitBuilders.ScreenViewBuilder()
            .setCustomDimension(1, userRank)
            .build());
        }
    }

	public static void SendSession(String screenName){
	    if(mTracker!=null)
		{
			// session control: this screen view on the named screen starts a new session
			mTracker.setScreenName(screenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
		}
		
	}
	//google analytics
	  synchronized static Tracker getGoogleTracker() {
	    GoogleAnalytics analytics = GoogleAnalytics.getInstance(mActivity);
	    analytics.getLogger().setLogLevel(0);
	    // Each call creates a new tracker for SetProperty's tracking id, with advertising id collection turned on.
	    Tracker t = analytics.newTracker(mTrackId);
	    t.enableAdvertisingIdCollection(true);
	    	
	    return t;
	  }
	  
	    public static void SendEvent(String category
	            ,String action
	            ,String label
	            ,int value
	            ){
	  	  // mTracker only signals that SetProperty has run. The event itself is sent through the
	  	  // tracker returned by getGoogleTracker.
	  	  if(mTracker!=null)
	  	  {
	  		  getGoogleTracker().send(new HitBuilders.EventBuilder().setCategory(category)
	  		    .setAction(action)
	  		    .setLabel(label)
	  		    .setValue(value)
	  		    .build()
	  		 	);
	  	  }
	    }
	  
    // expose tracker to others
    public static Tracker getGaTracker(){
    	return mTracker;
    }
    
    public static GoogleAnalytics getGaInstance(){
    	return mGa ;
    }

    public static void ActivityStart()
    {
    }

    public static void ActivityStop()
    {
    }

}
