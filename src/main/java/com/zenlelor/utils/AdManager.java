/*
 * Static dispatcher that passes ad requests on to pluggable network managers, and onCreate must
 * run before anything else works. onCreate stores the activity and parent layout and reads
 * key/value entries from the settings_ad XML resource into a dictionary. It then creates every
 * class in CLASSMAP by reflection and adds a hidden overlay layout for banners. enableManager
 * marks a manager enabled and calls its no-argument init. After that, interstitial, more-games,
 * banner-visibility and connection-failure events go to each enabled manager through methods
 * looked up by name, so a manager needs only matching public signatures. Interstitials share one
 * throttle, more-games requests have their own 5 second window, and offline requests can fall back
 * to LocalInterstitialActivity.
 */
package com.zenlelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class AdManager
{
	/**
	 * Bit flags OR-ed together for setBannerAlign; each uses its own bit, so BOTTOM | RIGHT is
	 * 0x0A.
	 */
	public static class BannerAlign
	{
		public static final int TOP				= 0x00000001;
		public static final int BOTTOM				= 0x00000002;
		public static final int LEFT				= 0x00000004;
		public static final int RIGHT				= 0x00000008;
		public static final int HORIZONTAL_CENTER  = 0x00000010;

	};
	
	private static final String DEBUG_TAG = "AdManager";	
	private static final String libVersion = "1.1.2";

	private static final String SETTINGS_FILE_NAME = "settings_ad";
	private static final String SETTINGS_FILE_TYPE = "xml";	

	private static final String SETTINGS_ENTRY_TAG = "entry";
	private static final String SETTINGS_KEY_ATT = "key";
	private static final String SETTINGS_VALUE_ATT = "value";
	
	/**
	 * Set by onCreate; whether it is null is exactly what onCreateCalled tests.
	 */
	private static Activity m_MainObject;
	/**
	 * Written by setBannersVisible and read later on the UI thread by the runnable that method
	 * posts.
	 */
	private static boolean  m_BVisible;
	
	private static RelativeLayout m_ParentLayout;
	
	/**
	 * Overlay container created in onCreate; network banner views, such as AdHubManager's, are
	 * added into it through getAdLayout.
	 */
	private static RelativeLayout m_AdLayout;

	/**
	 * Managers in load order: CLASSMAP entries appended by each onCreate call, then any added
	 * through addNewManager, with no duplicate check.
	 */
	private static ArrayList<AdManagerItem> managersList = new ArrayList<AdManagerItem>();

	// Store here the key-name of each specific adNetwork and the respective Class
	private static final Map<String, String> CLASSMAP;
	/**
	 * Maps the name accepted by enableManager and disableManager to the fully qualified class that
	 * loadClases creates; HashMap gives no fixed iteration order, so load order is not defined.
	 */
	static 
	{
	    Map<String, String> tmpMap = new HashMap<String, String>();
	    tmpMap.put("ChartBoostManager", "com.zenlelor.utils.ChartBoostManager");
	    tmpMap.put("PlayhavenManager", "com.zenlelor.utils.PlayhavenManager");
	    tmpMap.put("AdHubManager", "com.zenlelor.utils.AdHubManager");
	    CLASSMAP = Collections.unmodifiableMap(tmpMap);
	}
	
	// This is the frequency with which all networks share interstitials
	private static long m_lastInterstialLaunchTime = 0;
	/**
	 * A separate clock, so more-games requests and interstitials never throttle each other.
	 */
	private static long m_lastMoreGamesInterstialLaunchTime = 0;
	/**
	 * Held in milliseconds; setInterstitialTimeLimit takes seconds and enforces a 20 second
	 * minimum.
	 */
	private static long m_interstitialTimeLimit = 5 * 60 * 1000;	// 5 minutes
	private static long m_moreGamesInterstitialTimeLimit = 5 * 1000;
	private static String m_localInterstitialFolder = null;
	private static boolean offlineInterstitialsEnabled = false;
	
	public static String getVersion()
	{
		return libVersion;
	}
	
	public static void setLocalInterstitialsEnabled(boolean enabled)
	{
		offlineInterstitialsEnabled = enabled;
	}
	
	public static void setLocalInterstitalsFolder(String folder)
	{
		// Once a non-null folder is stored, later calls only log an error and keep the first
		// value.
		if ( m_localInterstitialFolder == null )
			m_localInterstitialFolder = folder;
		else
		{
			DebugLog.e(DEBUG_TAG, "Folder is aleady set: " + m_localInterstitialFolder);
		}
	}
	
	public static String getLocalInterstitalsFolder()
	{
		return m_localInterstitialFolder;
	}
	
	// Returns the interstitials' time span in seconds
	public static long getInterstitialTimeLimit()
	{
		return m_interstitialTimeLimit / 1000;
	}
	
	// receives the time span in seconds
	public static void setInterstitialTimeLimit(long timeDiff)
	{
		// Example: 10 s is raised to 20000 ms, while 90 s becomes 90000 ms;
		// getInterstitialTimeLimit divides back to seconds.
		m_interstitialTimeLimit = (timeDiff >= 20)?timeDiff*1000:20*1000;
	}
	
	/**
	 * Each entry is tried in its own try block, so a missing or failing class is skipped and the
	 * rest still load; newInstance needs a public no-argument constructor.
	 */
	private static void loadClases()
	{
		DebugLog.d(DEBUG_TAG, "Loading Classes");
		Iterator<Map.Entry<String, String>> entries = CLASSMAP.entrySet().iterator();
		while(entries.hasNext())
		{
			try
			{
				Map.Entry<String, String> thisEntry = entries.next();
				String managerName = thisEntry.getKey();
				String className = thisEntry.getValue();
				
				Class<?> adNetworkManagerClass = Class.forName(className);
				if ( adNetworkManagerClass != null )
				{
					DebugLog.d(DEBUG_TAG, "AdManager - > " + className + " loaded");
					Object adNetworkManagerInstance = adNetworkManagerClass.newInstance();				
					if ( adNetworkManagerInstance != null )
					{
						managersList.add(new AdManagerItem(adNetworkManagerClass, adNetworkManagerInstance, managerName));
					}
				}
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (RuntimeException | LinkageError e) {
				e.printStackTrace();
			}
		}
	}
	
	// The managers internal (name) must be unique (not in CLASSMAP)
	public static boolean addNewManager( String managerName, String managerClass )
	{
		Class<?> adNetworkManagerClass;
		try
		{
			// Returns false on any exception or linkage error, such as a missing class or no
			// accessible no-argument constructor; on success the instance is appended but not
			// enabled.
			adNetworkManagerClass = Class.forName(managerClass);
	
			if ( adNetworkManagerClass != null )
			{
				Object adNetworkManagerInstance = adNetworkManagerClass.newInstance();				
				if ( adNetworkManagerInstance != null )
				{
					DebugLog.d(DEBUG_TAG, "AdManager - > " + managerClass + " loaded");
					managersList.add(new AdManagerItem(adNetworkManagerClass, adNetworkManagerInstance, managerName));
				}
			}
			return true;
		}
		catch ( Exception | LinkageError ex)
		{
			DebugLog.e(DEBUG_TAG, "Class " + managerClass + " could not be loaded" + ((ex.getMessage() != null )? "Exception: " + ex.getMessage():""));
		}
		
		return false;
	}
	
	/**
	 * Logs only the built-in CLASSMAP entries, not managers added through addNewManager.
	 */
	public static void listManagers()
	{
		Iterator<Map.Entry<String, String>> entries = CLASSMAP.entrySet().iterator();
		while(entries.hasNext())
		{
			Map.Entry<String, String> thisEntry = entries.next();
			String managerName = thisEntry.getKey();
			String className = thisEntry.getValue();
			Log.d(DEBUG_TAG, "Manager name: " + managerName + " class: " + className);
		}
	}

	/**
	 * Matches case-insensitively against the manager name or the fully qualified class name, so
	 * "adhubmanager" and "com.zenlelor.utils.AdHubManager" both select AdHubManager; returns false
	 * if the manager is already enabled, not found, or its init could not be invoked.
	 */
	public static boolean enableManager(String name)
	{		
		for ( int i=0; i<managersList.size(); i++ )
	    {
	    	AdManagerItem item = managersList.get(i); 
			if ( (item != null && item.managerName.toLowerCase().equals(name.toLowerCase()))||
					(item.managerClass.getName().toLowerCase().equals(name.toLowerCase())))
			{
				// If it is enabled, there's nothing else to do...
				if ( item.enabled )
					return false;
				
				// The item is enabled before init runs, so after a failed init it stays enabled,
				// and a second call returns false without retrying init.
				item.enable();
				try
				{
					// Call the "init" method
					Method initMethod = item.managerClass.getMethod("init");
					initMethod.invoke(item.managerInstance);
					return true;
				}
				catch (NoSuchMethodException e) {
					DebugLog.e(DEBUG_TAG, item.managerName + "'s Init failed." + ((e.getMessage() != null )? "Exception: " + e.getMessage():""));
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					DebugLog.e(DEBUG_TAG, item.managerName + "'s Init failed." + ((e.getMessage() != null )? "Exception: " + e.getMessage():""));
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					DebugLog.e(DEBUG_TAG, item.managerName + "'s Init failed." + ((e.getMessage() != null )? "Exception: " + e.getMessage():""));
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					DebugLog.e(DEBUG_TAG, item.managerName + "'s Init failed." + ((e.getMessage() != null )? "Exception: " + e.getMessage():""));
					e.printStackTrace();
				}
			}
	    }
		
		return false;
	}
	
	/**
	 * Unlike enableManager, this matches only the manager name, case-sensitively, does nothing
	 * before onCreate, and calls no method on the manager instance.
	 */
	public static void disableManager(String name)
	{
		if ( onCreateCalled() )
		{
			for ( int i=0; i<managersList.size(); i++ )
		    {
		    	AdManagerItem item = managersList.get(i); 
		    	if ( item != null && (item.managerName == name || (item.managerName != null && item.managerName.equals(name))))
		    	{
		    		item.disable();
		    	}
		    	
		    }
		}
	}

	public static void onCreate(Activity mainActivity, RelativeLayout parentLayout)
	{
		if ( mainActivity == null || parentLayout == null )
		{
			Log.e(DEBUG_TAG, "mainActivity && parentLayout cannot be null");
		}
		m_MainObject = mainActivity;
		m_ParentLayout = parentLayout;
		// Settings load before the classes, so each manager's init, run later through
		// enableManager, can read them with getSetting.
		loadSettings();
		loadClases();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Starts INVISIBLE; setBannersVisible later switches it between VISIBLE and GONE.
		m_AdLayout = new RelativeLayout(parentLayout.getContext());
		
		// Hidden until setBannersVisible is called
		m_AdLayout.setVisibility(View.INVISIBLE);
		
		parentLayout.addView(m_AdLayout,lp);
		// keep the ad layout on top
		parentLayout.bringChildToFront(m_AdLayout);
	}

	private static boolean onCreateCalled()
	{
		if ( m_MainObject == null )
			Log.e(DEBUG_TAG, "AdManager not initialised.Please callOnCreate");
		
		return m_MainObject != null;
	}
	
	// ********************************************************************************************
	// Settings
	// ********************************************************************************************
	
	private static Hashtable<String, String> dictionary = new Hashtable<String, String>();
	
	/**
	 * Reads entry elements with key and value attributes. Entries lacking either attribute are
	 * ignored, a repeated key keeps its last value, and a parse error stops reading but keeps the
	 * entries already stored.
	 */
	private static void loadSettings()
	{
		DebugLog.d(DEBUG_TAG, "Loading Settings");
		if ( m_MainObject == null )
			Log.e(DEBUG_TAG, "Main Activity wasn;t set up");
		
		// getIdentifier returns 0 when no xml resource named settings_ad exists; that case becomes
		// null and ends loading with an error log.
		int settingsId = m_MainObject.getResources().getIdentifier(SETTINGS_FILE_NAME, SETTINGS_FILE_TYPE , m_MainObject.getPackageName());
		XmlResourceParser settingsXML = (settingsId != 0)? m_MainObject.getResources().getXml(settingsId) : null;
		if ( settingsXML == null )
		{
			Log.e(DEBUG_TAG, SETTINGS_FILE_NAME + "." + SETTINGS_FILE_TYPE + " not found");
			return;
		}
		try
		{
			while (settingsXML.next() != XmlResourceParser.END_DOCUMENT) {
				
	            switch (settingsXML.getEventType()) {
	                case XmlResourceParser.START_DOCUMENT:
	                    break;
	                case XmlResourceParser.END_DOCUMENT:
	                    break;
	                case XmlResourceParser.START_TAG:

	            	if(settingsXML.getName().equalsIgnoreCase(SETTINGS_ENTRY_TAG))
	            	{
	            		String key = null;
	    				String value = null;
	    				
	            		for(int i = 0; i < settingsXML.getAttributeCount(); i++) {
	            			
	            			String attrname = settingsXML.getAttributeName(i);
	            			String attrvalue = settingsXML.getAttributeValue(i);

	            			if(attrname.equals(SETTINGS_KEY_ATT)) key = attrvalue;
	            			else if(attrname.equals(SETTINGS_VALUE_ATT)) value = attrvalue; 
	            			
	            		}
	            		
	            		if(key != null && value != null) dictionary.put(key, value);
	            	}
	                    break;
	                case XmlResourceParser.END_TAG:
	                    break;
	                case XmlResourceParser.TEXT:
	                    break;
	            }
			}
		}
		catch (XmlPullParserException xppe)
		{
			DebugLog.e(DEBUG_TAG, "XmlPullParserException" + ((xppe.getMessage() != null)? "Message: " + xppe.getMessage():""));
		}
		catch (IOException ioe)
        {
			DebugLog.e(DEBUG_TAG, "IOException" + ((ioe.getMessage() != null)? "Message: " + ioe.getMessage():""));
        }
		catch (Exception exc)
        {
			DebugLog.e(DEBUG_TAG, "Exception" + ((exc.getMessage() != null)? "Message: " + exc.getMessage():""));
        }
		settingsXML.close();
		
		DebugLog.d(DEBUG_TAG, "Finished Loading Settings");
	}
	
	public static String getSetting(String id)
	{
		// Returns null for unknown keys; Hashtable does not accept a null key, so id must not be
		// null.
		return (!dictionary.containsKey(id))?null:(dictionary.get(id));
	}

	// ********************************************************************************************
	// Events
	// ********************************************************************************************
	
	public static boolean launchInterstitial(String placement)
	{
		return launchInterstitial(null,placement);
	}
	
	/**
	 * A null activity falls back to the main activity. Returns true once the work is scheduled,
	 * before the network check, so true does not mean an ad was shown.
	 */
	public static boolean launchInterstitial(final Activity activity, String placement)
	{
		Activity activityToUse;
		
		if ( activity == null )
		{
			activityToUse = m_MainObject;
		}
		else
			activityToUse = activity;
		
		boolean started = false;
		
		if ( activityToUse == null )
		{
			DebugLog.e(DEBUG_TAG, "launchInterstitial: both m_MainObject && activity passed as parameter were null ");
		}
		else
		{
			long currentTime = new Date().getTime(); 
			// Example: with the default limit of 300000 ms, a call 120000 ms after the last launch
			// is refused; the timestamp moves only inside the runnable when a launch is attempted.
			if ( ( currentTime - m_lastInterstialLaunchTime ) < m_interstitialTimeLimit )
			{
				DebugLog.d(DEBUG_TAG, "Not Launching(time between interstitials is " + m_interstitialTimeLimit + ")");
			}
			else
			{
				DebugLog.d(DEBUG_TAG, "Launching interstitial.Placement: " + placement);
				
				final Activity uiActivity = activityToUse;

				// The network check and the dispatch run on the UI thread, where managers create
				// their ad views and interstitials.
				activityToUse.runOnUiThread(new Runnable() {
				     public void run() 
				     {
						if ( !isNetworkAvailable() )
						{
							// Offline with local interstitials disabled, nothing is shown and the
							// timestamp stays put, so the next call may try again.
							if ( offlineInterstitialsEnabled )
							{
								m_lastInterstialLaunchTime = new Date().getTime();
								LocalInterstitialActivity.startInterstitial(uiActivity);
							}
						}
						else
						{
							m_lastInterstialLaunchTime = new Date().getTime();
							// Each enabled manager receives the request in turn; the single shared
							// timestamp is what limits frequency across all of them.
							for ( int i=0; i<managersList.size(); i++ )
						    {
						    	AdManagerItem item = managersList.get(i); 
								if ( item != null && item.enabled )
								{
									try 
									{
									   // Looked up by the exact signature (Activity, String); a
									   // manager without it only gets a printed stack trace.
									   Method launchInterstitialMethod = item.managerClass.getMethod("launchInterstitial",Activity.class,String.class);
									   launchInterstitialMethod.invoke(item.managerInstance,uiActivity,placement);
									}
									catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
						    }
						}
				     }
				});
				started = true;
			}
		}
		
		return started;
	}
	
	public static boolean launchMoreGames(String placement)
	{
		return launchMoreGames(null,placement);
	}
	
	/**
	 * Unlike launchInterstitial, this checks the throttle before resolving the activity, and
	 * offline requests always use the local interstitial regardless of
	 * setLocalInterstitialsEnabled.
	 */
	public static boolean launchMoreGames(Activity activity, String placement)
	{
		boolean started = false;
		long currentTime = new Date().getTime(); 
		if ( ( currentTime - m_lastMoreGamesInterstialLaunchTime ) < m_moreGamesInterstitialTimeLimit )
		{
			DebugLog.d(DEBUG_TAG, "5" + "seconds need to pass between more games interstitials");
		}
		else
		{
			Activity activityToUse;
			if ( activity == null )
			{
				activityToUse = m_MainObject;
			}
			else
				activityToUse = activity;
			
			if ( activityToUse == null )
			{
				DebugLog.e(DEBUG_TAG, "launchMoreGames: both m_MainObject && activity passed as parameter were null ");
			}
			else 
			{
				final Activity uiActivity = activityToUse;
	
				activityToUse.runOnUiThread(new Runnable() {
					public void run()
					{
						// The timestamp is set whether or not anything ends up being shown.
						m_lastMoreGamesInterstialLaunchTime = new Date().getTime();
						if ( !isNetworkAvailable() )
						{
							LocalInterstitialActivity.startInterstitial(uiActivity);
						}
						else
						{
							for ( int i=0; i<managersList.size(); i++ )
						    {
						    	AdManagerItem item = managersList.get(i); 
								if ( item != null && item.enabled )
								{
									try {
									   Method launchMoreGamesMethod = item.managerClass.getMethod("launchMoreGames", Activity.class, String.class);
									   launchMoreGamesMethod.invoke(item.managerInstance, uiActivity, placement);
									}
									catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
						    }
						}
					}
				});
				
				started = true;
			}
		}
		
		return started;
	}
	
	// ********************************************************************************************
	// Banner
	// ********************************************************************************************
		
	public static void setBannersVisible( boolean flag )
	{
		// Does nothing until onCreate has built the ad layout.
		if ( null != m_AdLayout )
		{
			DebugLog.d(DEBUG_TAG, "AdManager - > SetAdBarVisible(" + flag + ")");
			// Banners show only if requested and a network is active; a missing network also
			// notifies the managers through onInternetConnectionFailure.
			m_BVisible = flag && isNetworkAvailable();
			// The visibility change is posted to the parent's UI queue, and the runnable reads
			// m_BVisible when it runs, so a later call decides the value an earlier post applies.
			m_ParentLayout.post( new Runnable() {
				public void run()
				{
					m_AdLayout.setVisibility(m_BVisible?View.VISIBLE:View.GONE);
				}
				});
			
			// Managers are notified directly on the calling thread, with the same combined flag
			// that the layout gets.
			for ( int i=0; i<managersList.size(); i++ )
		    {
		    	AdManagerItem item = managersList.get(i);
				if ( item != null && item.enabled )
				{
					try {
						Method onVisibilityChange = item.managerClass.getMethod("onBannerVisibilityChange", boolean.class);
						onVisibilityChange.invoke(item.managerInstance, m_BVisible);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
		    }
		}
	}
	
	// rule combines BannerAlign flags: TOP or BOTTOM for the vertical position,
	// LEFT or RIGHT for the horizontal one; without LEFT or RIGHT the banner is
	// centered horizontally
	public static void setBannerAlign(final int rule)
	{
		if ( m_AdLayout == null )
		{
			DebugLog.w(DEBUG_TAG, "m_AdLayout is null");
			return;
		}
		if ( getMainActivity() == null )
		{
			DebugLog.w(DEBUG_TAG, "mainActivity is null");
			return;
		}
		if ( m_ParentLayout == null )
		{
			DebugLog.w(DEBUG_TAG, "m_ParentLayout is null");
			return;
		}
				
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// TOP wins over BOTTOM and LEFT over RIGHT; for example TOP | BOTTOM | RIGHT (0x0B) gives
		// ALIGN_PARENT_TOP with ALIGN_PARENT_RIGHT, and BOTTOM alone (0x02) gives bottom,
		// centered.
		if ( ( rule & BannerAlign.TOP ) != 0 )
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else if ( ( rule & BannerAlign.BOTTOM) != 0 )
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		if ( ( rule & BannerAlign.LEFT ) != 0 )
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		else if ( ( rule & BannerAlign.RIGHT) != 0 )
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else // then it's CENTERED
		{
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// Removing and re-adding applies the new params and puts the ad layout last among
				// the parent's children, so it draws above views added earlier.
				m_ParentLayout.removeView(m_AdLayout);
				m_ParentLayout.addView(m_AdLayout,lp);
			}
		});
	}
	
	public static RelativeLayout getParentLayout()
	{
		return m_ParentLayout;
	}
	
	public static RelativeLayout getAdLayout()
	{
		return m_AdLayout;
	}
	
	public static Activity getMainActivity()
	{
		return m_MainObject;
	}

	/**
	 * Treats any active network as available; before onCreate it returns false without notifying
	 * any manager.
	 */
	public static boolean isNetworkAvailable()
	{
		boolean flag = false;
		if ( onCreateCalled() )
		{
			ConnectivityManager cm = (ConnectivityManager)m_MainObject.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			flag = ( netInfo != null );
			if ( !flag )
				onInternetConnectionFailure();
		}
		
		return flag;
	}
	
	// Called when isNetworkAvailable finds no connection
	private static void onInternetConnectionFailure()
	{
		DebugLog.d(DEBUG_TAG, "onInternetConnectionFailure()");
		
		// Check in which networks onInternetConnectionFailure was implemented
		for ( int i=0; i<managersList.size(); i++ )
	    {
	    	AdManagerItem item = managersList.get(i); 
			if ( item != null && item.enabled )
			{
				try {
				   Method onInternetConnectionFailureMethod = item.managerClass.getMethod("onInternetConnectionFailure");
				   onInternetConnectionFailureMethod.invoke(item.managerInstance);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
	    }
	}
}
