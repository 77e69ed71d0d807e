package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixWrapper.OnPreparedCallback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main class for all marketing tool libraries.
 * Provides most of main application methods. 
 */
public class TelvinixTools {
	/**
	 * Cloud operation to perform: save or load
	 */
	public enum CloudOperations {
		/** Save */
		Save, 
		/** Load */
		Load
	}
	
	/**
	 * Callback for initialization that executed by init() methods
	 */
	public interface OnInitFinished {
		/**
		 * Callback handler
		 */
		public void onFinished();
	}
	
	private static final String TAG = "TelvinixMarketingTools";
	private static Map<String, TelvinixTools> mTelvinixToolsMap;
	private LinearLayout mWaitLayout = null;
    private boolean mWaitLayoutShown = false;
	private Context mApplicationContext;
	private GameActivity mGameActivity;
	private Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> mWrappersMap;
	private List<OnPreparedCallback> mWrappersPreparedCallbacks;
	private String mId;
	
	static {
		mTelvinixToolsMap = new HashMap<String, TelvinixTools>();
	}
	
	/**
	 * Returns default instance of TelvinixTools.
	 * @return instance of the class or null if it doesn't exist
	 */
	public static TelvinixTools getTelvinixToolsInstance() {
		return mTelvinixToolsMap.get("");
	}
	
	/**
	 * Returns instance with the specified id
	 * @param id instance's id
	 * @return instance of the class or null if it doesn't exist
	 */	
	public static TelvinixTools getTelvinixToolsInstance(String id) {
		return mTelvinixToolsMap.get(id);
	}
	
	/**
	 * Constructor of the class.
	 * Initializes instance of the class with instance ID
	 * @param id instance's id
	 */
	public TelvinixTools(String id) {		
		mWrappersMap = new HashMap<Class<? extends TelvinixWrapper>, TelvinixWrapper>();
		mId = id;
		// A duplicate id is only logged. The new instance replaces the old one in the registry,
		// and the older one is no longer returned by the getters.
		if (mTelvinixToolsMap.get(id) != null) {
			Log.w(TAG, "Instance with the same id already exists.");
		}
		mTelvinixToolsMap.put(id, this);
	}
	
	/**
	 * TelvinixTools class constructor.
	 * Initializes default instance of the class
	 */
	public TelvinixTools() {
		// Registers under the same default id that the no-argument getter reads.
		this("");
	}
	
	/**
	 * Destructor of the class.
	 * Cleans resources associated with the instance
	 */
	@Override
	protected void finalize() throws Throwable {
		// Runs only when the collector finalizes this object, not at any lifecycle point. A newer
		// instance registered under the same id keeps its entry.
		if (mTelvinixToolsMap.get(mId) == this) {
			mTelvinixToolsMap.remove(mId);
		}
	}
	
	/**
	 * Wraps {@link android.app.Application#onCreate()} call.
	 * This methods should be called only for wrappers that use application context
	 * and don't need GameActivity to be started.
	 */
	public void onCreateApplication() {
		// Lifecycle calls reach wrappers in HashMap iteration order, which is unspecified. Only
		// wrappers loaded by initApplication() receive them.
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {			
			entry.getValue().onCreateApplication();
		}
	}	
	
	/**
	 * Wraps {@link android.app.Activity#onCreate()} call.
	 * 
	 * @param savedInstanceState
	 * @return always true
	 */
	public boolean onCreate(Bundle savedInstanceState) {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {			
			entry.getValue().onCreate(savedInstanceState); 			
		}		
		return true;
	}
	
	/**
	 * Wraps {@link android.app.Activity#onResume()} call.
	 */
	public void onResume() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onResume();
		}		
	}

	/**
	 * Wraps {@link android.app.Activity#onSaveInstanceState()} call.
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState) {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {			
			entry.getValue().onSaveInstanceState(outState);
		}
	}

	/**
	 * Wraps {@link android.app.Activity#onPause()} call.
	 */	
	public void onPause() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onPause();
		}
	}
	
	/**
	 * Wraps {@link android.app.Activity#onStart()} call.
	 */	
	public void onStart() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onStart();
		}
	}
	
	/**
	 * Wraps {@link android.app.Activity#onStop()} call.
	 */
	public void onStop() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onStop();
		}
	}

	/**
	 * Wraps {@link android.app.Activity#onDestroy()} call.
	 */	
	public void onDestroy() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onDestroy(); 			
		}		
	}
	
	public void onRestart() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onRestart(); 			
		}
	}

	public void onGameStarted() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onGameStarted(); 			
		}
	}
	
	public void OnNewIntent(android.content.Intent intent) {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().onNewIntent(intent); 			
		}
	}
	
	/**
	 * Wraps {@link android.app.Activity#onActivityResult()} call.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {		
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().handleActivityResult(requestCode, resultCode, data);
		}
	} 
	
	
	/**
	 * Wraps {@link android.app.Activity#onBackPressed()} call.
	 * 
	 * @return true - event was handled by third-party library or the wait layout is shown,
	 * 		   false - otherwise
	 */
	public boolean onBackPressed() {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			// The first wrapper that consumes Back stops the loop. HashMap order is unspecified,
			// so which wrapper is asked first is not defined. When no wrapper consumes it, Back is
			// swallowed while the wait overlay is shown.
			if (entry.getValue().onBackPressed()) {
				return true;
			}
		}
		return mWaitLayoutShown;
	}
	
	/**
	 * Passes purchase message to all wrappers
	 */
	public void processPurchaseMessage(PurchaseMessage message) {
		for(Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			entry.getValue().processMessage(message);
		}
	}
	
	/**
	 * Sets application context
	 * @param applicationContext
	 */
	public void setApplicationContext(Context applicationContext) {
		mApplicationContext = applicationContext;
	}
	
	/**
	 * Sets GameActivity instance
	 * @param activity
	 */
	public void setGameActivity(GameActivity activity) {
		mGameActivity = activity;
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> entry : mWrappersMap.entrySet()) {
			// Reaches only wrappers already loaded. init() sets the activity again before
			// preparing each wrapper.
			entry.getValue().setGameActivity(mGameActivity);
		}
	}	
		
	/**
	 * Initialization of application level wrappers
	 * Called from Application.onCreate().
	 * This function initializes application and creates instances of application level wrappers.
	 * @param root root node of configuration XML document
	 */
	public void initApplication(Node root) {
		if (root != null) {
			NodeList nChilds = root.getChildNodes();
			for (int i = 0; i < nChilds.getLength(); ++i) {
				Node node = nChilds.item(i);
				String nodeName = node.getNodeName();
				TelvinixWrapper wrapper;
				try {
					wrapper = WrappersConstructor.build(nodeName, this);
					if (wrapper != null) {
						// The application context must be set on this object before
						// initApplication(), because wrappers get it before load().
						wrapper.setApplicationContext(mApplicationContext);
						wrapper.load();
						wrapper.initApplication(node);
						// The map is keyed by class, so a second node for the same tool replaces
						// the earlier instance. Only wrappers that got through load() and
						// initApplication() are stored.
						mWrappersMap.put(wrapper.getClass(), wrapper);
						Log.v(TAG, "Marketing tool " + wrapper.getClass().toString() +  " has been loaded.");						
					}
				}
				catch (TelvinixException e) {
					// Any listed tool that fails to build or initialize aborts startup with the
					// node's name. Names with no registered wrapper, such as "#text" whitespace
					// nodes, give null and are skipped.
					throw new IllegalStateException("There is an error with marketing tools. " + nodeName);
				}				
			}
		}
	}
	
	/**
	 * Prepares and initializes loaded wrappers that are listed in the configuration.
	 * 
	 * @param root root node of configuration XML document
	 * @param onInitFinished callback to notify that all wrappers have finished their initialization
	 */
	public void init(Node root, final OnInitFinished onInitFinished) {
		if (root != null) {
			mWrappersPreparedCallbacks = new LinkedList<TelvinixWrapper.OnPreparedCallback>();
			NodeList nChilds = root.getChildNodes();
			// Counts the wrappers to prepare before any prepare() starts. A wrapper that reports
			// ready synchronously therefore cannot drive the count to zero early. Example: three
			// listed and loaded wrappers set the count to 3, and only the third onPrepared() calls
			// onFinished(). If no listed node matches a loaded wrapper, the count stays 0 and
			// onFinished() is called at once.
			final AtomicInteger toPrepareCount = new AtomicInteger();
			OnPreparedCallback callback;
			if (onInitFinished == null) {
				callback = null;
			}
			else {
				callback = new OnPreparedCallback() {					
					@Override
					public void onPrepared() {
						if (toPrepareCount.decrementAndGet() == 0) {
							onInitFinished.onFinished();
						}
					}
				};
			}
			// The counter is only used by the aggregate callback, so counting is skipped when
			// there is no one to notify.
			if (callback != null) {
				for (int i = 0; i < nChilds.getLength(); ++i) {
					Node node = nChilds.item(i);
					String nodeName = node.getNodeName();				
					TelvinixWrapper wrapper = mWrappersMap.get(WrappersConstructor.getClassForName(nodeName));
					if (wrapper != null) {						
						toPrepareCount.incrementAndGet();
					}				
				}
				if (toPrepareCount.get() == 0) {
					onInitFinished.onFinished();
				}
			}
			
			for (int i = 0; i < nChilds.getLength(); ++i) {
				Node node = nChilds.item(i);
				String nodeName = node.getNodeName();					
				TelvinixWrapper wrapper = mWrappersMap.get(WrappersConstructor.getClassForName(nodeName));
				if (wrapper != null) {
					// The activity is handed over before prepare(), so preparation can use it.
					wrapper.setGameActivity(mGameActivity);
					wrapper.prepare(new OnPreparedCallback() {
						
						@Override
						public void onPrepared() {
							
							try {
								// init() runs only after the wrapper reports it is prepared. The
								// aggregate callback counts a wrapper only after its init() has
								// returned.
								wrapper.init(node);
								if (callback != null) {
									callback.onPrepared();
								}
							} catch (TelvinixException e) {
								// The checked error is rethrown unchecked with the node name, on
								// whichever thread the wrapper calls onPrepared().
								throw new IllegalStateException("There is an error with marketing tools. " + nodeName);
							}												
						}
					});
				}				
			}
		} 
		else {
			// Without a configuration there is nothing to prepare, so completion is reported at
			// once.
			if (onInitFinished != null) {
				onInitFinished.onFinished();
			}
		}
	}

	/**
	 * Opens URL
	 * @param url URL
	 */
	public void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	
		// Requires setGameActivity() to have been called first.
		mGameActivity.getActivity().startActivity(intent);
	}
		
	/**
	 * Opens web page of the application on Google Play.
	 * 
	 * @param appName application name. If it is empty then current application will be opened
	 */	
	@Deprecated
	public void openMarketPage(String appName) {
		CharSequence URL = "https://play.google.com/store/apps/details?id=";
		// A null or empty name opens this application's own page.
		if (appName == null || appName.length() == 0) {
			URL = URL + mGameActivity.getActivity().getPackageName();
		}
		else {
			URL = URL + appName;
		}
		openURL(URL.toString());
	}
	
	/**
	 * Returns string representation of current version of the application.
	 * @return version of application
	 */
	public String getApplicationVersion() {
		try {
			PackageInfo pInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
			// Example: versionName "1.2" and versionCode 34 give "1.2.34". A missing package gives
			// "0.0".
			return pInfo.versionName + "." + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return "0.0";
		}
	}

	/**
	 * Shows transparent layout with spinner
	 */
	public void showWaitActivity() {
		mGameActivity.getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Checked on the UI thread so repeated calls never add the overlay twice. The
				// layout is built once and reused on later shows.
				if (mWaitLayoutShown)
					return;
				if (mWaitLayout == null) {
					Context context = mGameActivity.getActivity().getApplicationContext();
					mWaitLayout = new LinearLayout(context);
					mWaitLayout.performClick();
					// Setting a listener makes the overlay clickable, so taps are consumed instead
					// of reaching the game view underneath.
					mWaitLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {					
						}
					});
					mWaitLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					mWaitLayout.setGravity(Gravity.CENTER);
					// Alpha 200 of 255 is roughly 78% opaque black.
					mWaitLayout.setBackgroundColor(Color.argb(200,0,0,0));

					// A resource id of 0 means no "wait_layout" drawable, and the stock large
					// spinner is used instead.
					int resId = Utils.getDrawable(context, "wait_layout");
					if (resId != 0) 
					{						
						Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
						ImageView img = new ImageView(context);
						img.setImageBitmap(bmp);
						// 150 dp square. For example, density 2.0 gives 300 px.
						int imageViewWidth = (int)(150 * context.getResources().getDisplayMetrics().density);
						
						mWaitLayout.addView(img, new LinearLayout.LayoutParams(imageViewWidth, imageViewWidth));
					}
					else {
						ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
						mWaitLayout.addView(bar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
				}
	
				ViewGroup view = (ViewGroup)mGameActivity.getView();
				// Without a view the overlay is not attached and the flag stays false, so a later
				// call tries again.
				if(view != null) {
					view.addView(mWaitLayout);
					mWaitLayoutShown = true;
				}
			}
		});
	}
	
	/**
	 * Hides transparent layout with spinner
	 */
	public void hideWaitActivity() {			
		mGameActivity.getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (!mWaitLayoutShown)
					return;
				ViewGroup view = (ViewGroup)mGameActivity.getView();
				view.removeView(mWaitLayout);
				mWaitLayoutShown = false;
			}
		});		
	}
	
	public Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> getWrappersMap() {
		return mWrappersMap;
	}
	
	/**
	 * Returns instance of wrapper object by its class
	 * @param wrapperClass class of the wrapper
	 * @return instance of wrapper object
	 */
	public <T extends TelvinixWrapper> T getWrapperInstance(Class<T> wrapperClass) {
		// Returns null when that wrapper class was not loaded.
		return wrapperClass.cast(mWrappersMap.get(wrapperClass));
	}
	
	/**
	 * Returns instance's ID
	 * @return instance ID
	 */
	public String getId() {
		return mId;
	}

}
