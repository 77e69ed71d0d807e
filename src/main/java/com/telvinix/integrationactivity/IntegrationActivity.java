/*
 * Reads settings from game.xml, gives them to the shared tools object, then either has
 * ResourcesManager check downloads or starts the game directly, while forwarding every lifecycle
 * event to the tools, PurchaseManager and OffersManager. Control runs Init → parseGameXml →
 * mTools.init → onFinished → initResourcesManager, then startResourcesManager or startGame; a
 * successful download also calls startGame. The mGameStarted flag keeps the start-up steps in
 * startGame to a single run. On KitKat and later, a full-screen immersive mode is applied at start
 * and reapplied after focus or system-bar changes.
 */
package com.telvinix.integrationactivity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.integration.IntegrationApplication;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.purchase.manager.PurchaseOperationListener;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.sf.MainActivity;
import com.telvinix.tools.TelvinixTools;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegrationActivity extends MainActivity implements GameActivity, PostCallback{
	
	/**
	 * File name resolved against getExternalFilesDir() in parseGameXml; a missing or malformed
	 * file makes parseGameXml throw.
	 */
	private static final String GAME_XML = "game.xml";

	/**
	 * Names of direct children of the settings root, matched exactly and case-sensitively.
	 */
	private static final String DOWNLOAD="download";
	private static final String BILLING="billing";
	private static final String OFFERS="offers";
	
	/**
	 * Delay in milliseconds before the immersive flags are reapplied.
	 */
	private static final int VISIBILITY_CHANGE_TIMEOUT = 5000; 	
    private static final int CURRENT_API_VERSION = android.os.Build.VERSION.SDK_INT;
	
	private TelvinixTools mTools;
	/**
	 * Starts true and only a download element's enabled attribute changes it, so a game.xml
	 * without a download child keeps it true; initResourcesManager then throws because
	 * mDownloadSettings is null, and the game is stopped.
	 */
	private boolean mUseResourceManager = true;
	
	private boolean mGameStarted = false;
	
	private Node mSettingsXml = null;
	private Node mDownloadSettings = null;
	private Node mBillingSettings = null;
	private Node mOffersSettings = null;
	
	/**
	 * -1 means the attribute was absent or not an integer.
	 */
	private	int mMinRam = -1;
	private int mMinDpi = -1;
	private int mDebugLevel = 0;

	public int getMinRam(){
		return mMinRam;
	}
	
	public int getMinDpi(){
		return mMinDpi;
	}
	
	public int getDebugLevel(){
		return mDebugLevel;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		// mTools must already be set, by Init or setTelvinixTools, or this call throws
		// NullPointerException.
		mTools.onCreate(savedInstanceState);
		PurchaseManager.onCreate(savedInstanceState);
		OffersManager.onCreate(savedInstanceState);
		TermsPrivacyAgreeActivity.ShowIfNotAgreed(this, null);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		mTools.onStart();
		PurchaseManager.onStart();
		OffersManager.onStart();
		// The immersive flags used below exist from API 19 (KitKat).
		if (CURRENT_API_VERSION >= Build.VERSION_CODES.KITKAT)
		{
		    setSystemUiVisibility();
		    setUiChangeListener();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{   
		mTools.OnNewIntent(intent);
		PurchaseManager.onNewIntent(intent);
        if(mUseResourceManager) {
        	ResourcesManager.onNewIntent();
        }
		super.onNewIntent(intent);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Permission results reach ResourcesManager only while it is in use; its TelvinixException
		// is printed and swallowed.
		if (mUseResourceManager) {
			try {
				ResourcesManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} catch (TelvinixException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is offered to each handler; TermsPrivacyAgreeActivity acts only on its own
		// request code and finishes this activity if the agreement was not accepted.
		TermsPrivacyAgreeActivity.handleActivityResult(this, requestCode, resultCode, data);
		mTools.handleActivityResult(requestCode, resultCode, data);
        if(mUseResourceManager) {
        	ResourcesManager.handleActivityResult(requestCode, resultCode, data);
        }
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
		OffersManager.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() 
	{
		mTools.onDestroy();
		PurchaseManager.onDestroy();
		OffersManager.onDestroy();
		super.onDestroy();
		// Ends the whole process, so static state in the managers does not survive into a later
		// launch.
		System.exit(0);
	}

	@Override
	protected void onResume() 
	{
		mTools.onResume();
		PurchaseManager.onResume();
		OffersManager.onResume();
		super.onResume();
    	if (CURRENT_API_VERSION >= Build.VERSION_CODES.KITKAT)
	        setSystemUiVisibilityDelayed();
	}

	@Override
	protected void onPause()
	{
		mTools.onPause();
		PurchaseManager.onPause();
		OffersManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		mTools.onStop();
		PurchaseManager.onStop();
		OffersManager.onStop();
		super.onStop();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The tools get the first chance at the back key; true means they consumed it and the
		// default handling is skipped.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(mTools.onBackPressed()) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
    	if (CURRENT_API_VERSION >= Build.VERSION_CODES.KITKAT)
	        setSystemUiVisibilityDelayed();
    }
	
	@Override
	protected void Init()
	{
		// A parse failure is only printed, so mTools.init then receives whatever mSettingsXml
		// holds, null if the root was never read.
		try {
			parseGameXml();
		} catch (TelvinixException e) {
			e.printStackTrace();
		}
		
		// getApplication() must be an IntegrationApplication, or the cast throws
		// ClassCastException.
		mTools = ((IntegrationApplication)getApplication()).getTools();
		mTools.setGameActivity(this);
		mTools.init(mSettingsXml, new TelvinixTools.OnInitFinished() {
			
			@Override
			public void onFinished() {
			    try{
					initResourcesManager();
			    } catch (TelvinixException e){
                    e.printStackTrace();
            		stopGame();
            		return;
			    }

				if(mUseResourceManager){
					startResourcesManager();
				}else{
					startGame();
				}		
			}
		});
	}

	protected void initResourcesManager() throws TelvinixException 
	{
		if(!mUseResourceManager){
			return;
		}
		
		if(mDownloadSettings == null){
			throw new TelvinixException();
		}
		
	    // Variant name handed to ResourcesManager, chosen by Utils.isHdDevice.
	    String version = Utils.isHdDevice(this)? "Tablet" : "Phone";
        
        ResourcesManager.init(this, mDownloadSettings, version, new ResourcesManager.ResourceManagerCallback() {
              
				@Override
				public void downloadSucessfull() {
					startGame();
				}
				
				@Override
				public void downloadFailed() {
            		stopGame();
				}
			});
	}
	
	protected void startResourcesManager()
	{
	    ResourcesManager.checkResources();
	}
	
	@Override
	public void postToMainThread(Runnable aRunnable) 
	{
		post(aRunnable);
	}

	@Override
	public void postToGameThread(Runnable aRunnable) 
	{
		// If gameThread is still null, the runnable is dropped without running.
		if (gameThread != null)
			gameThread.post(aRunnable);
	}

	protected void startGame(){
		// Guards against a second start, for example if the download callback fires more than
		// once.
		if(mGameStarted){
			return;
		}
		mGameStarted = true;

		String deviceBrand = android.os.Build.MANUFACTURER;
        String deviceModel = android.os.Build.MODEL;
		
		// Only this exact manufacturer and model pair gets a 24-bit back buffer, set before
		// super.Init creates the game.
		if (deviceBrand.equals("Amazon") && deviceModel.equals("Kindle Fire")) 
			setBackBufferColorDepth(24);
		super.Init();
    	if (CURRENT_API_VERSION >= Build.VERSION_CODES.KITKAT)
    	{
		    setSystemUiVisibility();
		    setSystemUiVisibilityDelayed();
    	}
        
		mTools.onGameStarted();
		// Billing and offers start only when game.xml has their sections; the purchase listener
		// below is added either way.
		if(mBillingSettings!=null){
			PurchaseManager.init(this, mBillingSettings);
		}
		if(mOffersSettings!=null){
			OffersManager.init(this, mOffersSettings);
		}
		
		PurchaseManager.addPurchaseListener(new PurchaseOperationListener() {
			
			@Override
			public void OnPurchaseOperationComplete(PurchaseMessage purchaseMessage)
			{
				// Completed purchase operations are routed back into the tools.
				mTools.processPurchaseMessage(purchaseMessage);
			}
		});

	}
	
	protected TelvinixTools getTelvinixTools(){
		return mTools;
	}
	protected void setTelvinixTools(TelvinixTools t){
		mTools = t;
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public PostCallback getCallback() {
		return this;
	}	
	
	protected void parseGameXml() throws TelvinixException
	{
        DocumentBuilderFactory domFactory= DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true); // never forget this!
        DocumentBuilder builder = null;
        Document doc = null;
        try {
        	builder = domFactory.newDocumentBuilder();
        	doc = builder.parse(new File(getExternalFilesDir(),GAME_XML));
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new TelvinixException();
        }
        NodeList nodeList = doc.getChildNodes();
		int xmlLength = nodeList.getLength();
		// The root element is checked, past any leading comment or DOCTYPE node, as the
		// application reads it for the tools.
		if(xmlLength > 0)
			mSettingsXml = doc.getDocumentElement();
		
		// The root must be named exactly settings; a root named config throws here.
		if(mSettingsXml == null || !mSettingsXml.getNodeName().equals("settings")){
			throw new TelvinixException();
		}
		
		NamedNodeMap attrs = mSettingsXml.getAttributes();
		// debug="2" gives level 2 and raises the log level; debug="abc" or no attribute leaves 0.
		mDebugLevel = getIntNodeValue(attrs.getNamedItem("debug"),0);
        if(mDebugLevel > 0){
        	Log.setLogLevel(2);
        }

		mMinRam = getIntNodeValue(attrs.getNamedItem("min_ram"),-1);
		mMinDpi = getIntNodeValue(attrs.getNamedItem("min_dpi"),-1);
		
		NodeList children = mSettingsXml.getChildNodes();
		int childrenLength = children.getLength();
		// Only direct children are scanned; text and comment nodes have names like #text and match
		// nothing, and a repeated element overwrites the earlier one.
		for(int i=0;i<childrenLength;++i){
			Node child = children.item(i);
			String name = child.getNodeName();
			if(name.equals(DOWNLOAD)){
				mDownloadSettings = child;
				Node enabled = mDownloadSettings.getAttributes().getNamedItem("enabled");
				if(enabled!=null){
					// Boolean.parseBoolean is true only for "true" in any case, so enabled="yes"
					// turns the resource manager off.
					mUseResourceManager = Boolean.parseBoolean(enabled.getNodeValue());
				}
			}
			if(name.equals(BILLING)){
				mBillingSettings = child;
			}
			if(name.equals(OFFERS)){
				mOffersSettings = child;
			}
		}
	}
	
	/**
	 * Falls back to defaultValue when the attribute is missing or not a plain integer, e.g.
	 * min_ram="512MB" gives -1.
	 */
	private	int getIntNodeValue(Node node, int defaultValue)
	{	
		if(node == null)
			return defaultValue;

		String value = node.getNodeValue();

		try
		{
			defaultValue = Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		return defaultValue;
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setSystemUiVisibility() 
	{
		View decorView = getView();
	    if (decorView != null)
	    {
		    // Hides the status and navigation bars and lays the view out beneath them; the sticky
		    // flag lets a swipe show the bars briefly.
		    decorView.setSystemUiVisibility
			(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
				View.SYSTEM_UI_FLAG_FULLSCREEN | 
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
		    // The shared metrics take the decor view's current size, which is 0 before the first
		    // layout pass.
		    if (MainActivity.metrics != null)
		    {
				MainActivity.metrics.widthPixels = decorView.getWidth();
				MainActivity.metrics.heightPixels = decorView.getHeight();
		    }
	    }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setSystemUiVisibilityDelayed()
    {
        // Each call starts a new thread that sleeps 5000 ms, then posts the work to the main
        // thread, since views may only be changed there.
        Thread delay_thread = new Thread(new Runnable() 
        {
			@Override
	      	public void run() 
			{
	        	try 
	        	{	
	    		   	// An interrupted sleep still goes on to reapply the flags.
	    		   	Thread.sleep(VISIBILITY_CHANGE_TIMEOUT);
	    		} catch (InterruptedException e) {}
				postToMainThread(new Runnable()
				{
					@Override
					public void run() 
					{
					        setSystemUiVisibility();
					}
				});
			}
	    });
		delay_thread.start();
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setUiChangeListener()
    {
    	View decorView = getView();
	    if (decorView != null)
	    {
	    	// Any system-UI visibility change, such as bars shown by a swipe, schedules reapplying
	    	// the immersive flags after the delay.
	    	decorView.setOnSystemUiVisibilityChangeListener
		    (
		    		new View.OnSystemUiVisibilityChangeListener() 
		        	{
		        		@Override
			        	public void onSystemUiVisibilityChange(int visibility) 
		        		{
			        		setSystemUiVisibilityDelayed();
			        	}
		        	}
    		);
	    }
    }
}
