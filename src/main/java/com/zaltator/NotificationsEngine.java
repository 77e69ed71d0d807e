/*
 * Keeps a single engine that fetches a pending purchase status from the server on a background
 * HandlerThread and hands the result to a registered listener. register moves the engine from
 * UNREGISTERED through REGISTERING to REGISTERED. It starts the thread and a Handler built with
 * SyncMessageCallback, posts message 0 at once when a forced sync is flagged or more than five
 * minutes have passed, and registers a receiver for the sync broadcast that shares the same
 * Handler. syncWithServer stores what it fetches in pendingNotification and passes any result to
 * the UI thread. Shared preferences hold the last sync time and the force flag, and both sync
 * outcomes update them.
 */
package com.zaltator;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.Time;
import android.util.Log;

/**
 * Process-wide singleton. While registered, it owns one background HandlerThread that fetches the
 * pending purchase status. A fetch starts on register (if due) or when a
 * com.zaltator.intent.ACTION.SYNC broadcast arrives.
 */
final class NotificationsEngine implements EngineApi {
	/**
	 * Preference key for the manual sync flag: while it is true, register syncs whatever the
	 * elapsed time. Finding nothing on the server clears it, and so does a remembered
	 * notification.
	 */
	public static final String SYNC_FLAG_KEY = "force_sync";

	/**
	 * 300000 ms is five minutes. register syncs only when more than this has passed since the
	 * stored last sync time.
	 */
	private static final long SYNC_INTERVAL_MILLIS = 300000;
	private static final String LAST_SYNC_TIME_KEY = "last_sync_time";
	
	/**
	 * Latest result of syncWithServer, written on the handler thread; null means nothing is
	 * pending. takeNotification hands it out and clears it.
	 */
	Notification pendingNotification;

	private static NotificationsEngine instance = null;
	private NotificationBroadcastReceiver notificationReceiver = null;
	private INotificationsEngineListener listener = null;
	private EngineState state = null;
	private IntentFilter intentFilter = null;
	//HandlerThread is used to call Communicator.getPurchaseStatus within non-UI thread
	private HandlerThread handlerThread = null;

	public enum EngineState {
		UNREGISTERED(0), REGISTERING(1), REGISTERED(2);

		@SuppressWarnings("unused")
		private int value;

		EngineState(int inValue) {
			this.value = inValue;
		}
	};
	
	/**
	 * The listener is still null here, so setState fires no callback for the initial UNREGISTERED
	 * state.
	 */
	private NotificationsEngine() {
		MyLog.debug("NotificationsEngine: CTOR called.");

		// At start there is no notification so initialize the field as null.
		pendingNotification = null;
		setState(EngineState.UNREGISTERED);

		// The same filter is reused by every register call.
		intentFilter = new IntentFilter("com.zaltator.intent.ACTION.SYNC");

		MyLog.debug("NotificationsEngine: CTOR finished.");
	}

	/**
	 * Removes the notification posted under id 2064 before a new fetch.
	 */
	private static void cancelNotification(final Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(2064);
	}

	public static void setForceSync(Context context, boolean value) {
		SharedPreferences settings = AnalyticsInitializer.getPreferences(context);
		SharedPreferences.Editor e = settings.edit();
		e.putBoolean(SYNC_FLAG_KEY, value);
		e.commit();
	}

	/**
	 * Callbacks fire only on a change into a state. For example, REGISTERING to REGISTERED calls
	 * onConnected, while UNREGISTERED to UNREGISTERED calls nothing. No callback fires while no
	 * listener is set.
	 */
	private synchronized void setState(EngineState newState) {
		if (listener != null) {
			if (state != EngineState.UNREGISTERED && newState == EngineState.UNREGISTERED) {
				listener.onDisconnected();
			} else if (state != EngineState.REGISTERED && newState == EngineState.REGISTERED) {
				listener.onConnected();
			}
		}
		this.state = newState;
	}
	
	// This could get slow, so do it on background thread 
	 void syncWithServer(final Activity activity) {
		 try {
			 MyLog.debug("NotificationsEngine (HandlerThread): getNotificationFromServer started.");
			 // An interrupt during this one-second wait ends the sync through the
			 // InterruptedException branch.
			 Thread.sleep(1000);
			 if(ZaltatorManager.getInstance().isUnready()) {
				MyLog.debug("NotificationEngine (HandlerThread): manager is unready. ignoring sync request.");
	    	    return;
			 }
			 
			 cancelNotification(activity);
			 MyLog.debug("NotificationsEngine (HandlerThread): Syncing with server...");
	    	 Communicator communicator = Communicator.getInstance();
	    	 if(communicator != null) {
	    		 pendingNotification = communicator.getPurchaseStatus(activity);
				 // interrupted() also clears the flag. The fetched value stays in
				 // pendingNotification, but no analytics or UI work follows.
				 if (Thread.interrupted()) {
					 throw new InterruptedException();
				 }
	    	 }
	    	 else {
	    		 MyLog.debug("NotificationsEngine (HandlerThread): communicator is not available. stop syncing.");
					 return;
	    	 }
			 MyLog.info("NotificationsEngine (HandlerThread): Synced.");
			 if(pendingNotification != null) {
				MyLog.info("NotificationsEngine (HandlerThread): Handling notification with purchase id: " + pendingNotification.getPurchaseId());
    			 Communicator.getInstance().sendAnalyticsQuery(
    					 EventFactory.createNotificationSyncEvent(activity, pendingNotification.getPurchaseId()));
    			 // This branch leaves the last sync time and the force flag unchanged. Only the
    			 // empty-result branch below and handleNotification write them.
    			 activity.runOnUiThread(new NotificationRunnable(this, activity));
			 } else {
				 MyLog.debug("NotificationsEngine (HandlerThread): no notifications on server.");
    			 Communicator.getInstance().sendAnalyticsQuery(
    					 EventFactory.createNotificationSyncEvent(activity, "none"));
    			 // Recording the time means a register within the next five minutes skips the
    			 // fetch.
    			 saveLastSyncTime(activity);
    			 setForceSync(activity, false);
			 }
		 } catch (InterruptedException e) {
				MyLog.debug("NotificationsEngine (HandlerThread): interrupted.");
		 } catch (Communicator.CommunicatorException e) {
			 MyLog.error("NotificationsEngine (HandlerThread): Syncing failed. cause: " + Log.getStackTraceString(e.getCause()));
			 
		 } catch (Exception e) {
			 MyLog.error("NotificationsEngine (HandlerThread): Error occurred while getting notification: " + Log.getStackTraceString(e));
		 } finally {
			 MyLog.debug("NotificationsEngine (HandlerThread): getNotificationFromServer finished.");
		 }
	 }

	private static boolean isForceSync(Context context) {
		SharedPreferences settings = AnalyticsInitializer.getPreferences(context);
		return settings.getBoolean(SYNC_FLAG_KEY, false);
	}

	private static long getLastSyncTime(Context context) {
		SharedPreferences settings = AnalyticsInitializer.getPreferences(context);
		return settings.getLong(LAST_SYNC_TIME_KEY, 0);
	}

	/**
	 * Creates the single instance on the first call and returns it afterwards.
	 */
	public static NotificationsEngine getInstance() {
		if (instance == null) {
			instance = new NotificationsEngine();
		}
		return instance;
	}

	/**
	 * Expects pendingNotification to be non-null. An open notification is remembered without
	 * calling handlePurchase. A closed one goes to listener.handlePurchase as RESULT_OK with its
	 * purchase data and signature, and is remembered only if that returns true. Remembering
	 * notifies the listener, reports the purchase id through sendUserRequest, saves the sync time
	 * and clears the force flag. An unhandled closed notification records nothing, so a later sync
	 * can fetch it again.
	 */
	synchronized void handleNotification(final Activity activity) {
		boolean needToRemember = false;
		if (! pendingNotification.isClosed()) {
			needToRemember = true;
		} else {
			Intent data = new Intent();
			data.putExtra("RESPONSE_CODE", 0);
			data.putExtra("INAPP_PURCHASE_DATA", pendingNotification.getPurchaseData());
			data.putExtra("INAPP_DATA_SIGNATURE", pendingNotification.getDataSignature());
			boolean handled = listener.handlePurchase(android.app.Activity.RESULT_OK, data);
			MyLog.info("NotificationsEngine: Closed notification handled: " + handled);
			if (handled) {
				needToRemember = true;
			}
		}
		if (needToRemember) {
			String purchaseId = pendingNotification.getPurchaseId();
			// Call the listener
			if (listener != null) {
				MyLog.debug("NotificationsEngine: Calling listener's OnNotificationsUpdate()");
				listener.onNotificationsUpdate();
			} else {
				MyLog.warn("NotificationsEngine: No EngineListener is registered!");
			}
			// Mark handled notification on server
			MyLog.debug("NotificationsEngine: Sending handled message to communicator...");
			Communicator.getInstance().sendUserRequest(activity, purchaseId);
			// Write last sync time to shared preferences
			saveLastSyncTime(activity);
			// Clear the manual sync flag
			setForceSync(activity, false);
		}
	}
	
	private synchronized EngineState getState() {
		return state;
	}
	
	/**
	 * Stores epoch milliseconds taken from the current local time. register compares this value
	 * against AnalyticsInitializer.currentTimeMillis.
	 */
	static void saveLastSyncTime(final Context context) {
		SharedPreferences settings = AnalyticsInitializer.getPreferences(context);
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		SharedPreferences.Editor e = settings.edit();
		e.putLong(LAST_SYNC_TIME_KEY, now.toMillis(false));
		e.commit();
	}
	
	private boolean isUnregistered () {
		return (getState() == EngineState.UNREGISTERED) ? true : false;
	}
	
	/**
	 * Also true for REGISTERING, so unregister can tear down a register that failed partway.
	 */
	private boolean isRegistered() {
		return (getState() != EngineState.UNREGISTERED) ? true : false;
	}

	/**
	 * Builds the same extras as the closed-notification case of handleNotification.
	 */
	private boolean dispatchPurchase() {
		Intent data = new Intent();
		data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", pendingNotification.getPurchaseData());
        data.putExtra("INAPP_DATA_SIGNATURE", pendingNotification.getDataSignature());
        return listener.handlePurchase(android.app.Activity.RESULT_OK, data);
	}

	@Override
	public final synchronized void unregister(final Activity activity) {
		MyLog.debug("NotificationsEngine: unregister request");
		if (isRegistered()) {
			if (this.handlerThread != null) {
				this.handlerThread.interrupt();
				this.handlerThread.quit();
			}
			// Release the receiver
			activity.getApplicationContext().unregisterReceiver(notificationReceiver);
			setState(EngineState.UNREGISTERED);
			MyLog.info("NotificationsEngine: unregistered to context: " + activity.getClass());
		}
	}

    @Override
    public final synchronized void register(final Activity activity, INotificationsEngineListener listener) {
    	try {
	    	MyLog.debug("NotificationsEngine: register request");
	    	if (isUnregistered()) {
		    	setState(EngineState.REGISTERING);
		    	
		    	// Set the event listener
		    	this.listener = listener;
		    	
		    	handlerThread = new HandlerThread("Notifications Handler Thread");
				handlerThread.start();
				Handler handler = new Handler(handlerThread.getLooper(), new SyncMessageCallback(this, activity));
	
		        // Check if we need to sync now
		        long diff = ( AnalyticsInitializer.currentTimeMillis() - getLastSyncTime(activity) );
		        if ( 	isForceSync(activity) ||
		        		diff > SYNC_INTERVAL_MILLIS
		        ) {
		        	// Message 0 is posted only if the thread started.
		        	if (handlerThread.isAlive()) {
		        		// Start syncing right now
		        		MyLog.info("NotificationsEngine: Start syncing right now...");
		        		handler.sendEmptyMessage(0);
		        	}
		        } else {
		        	// do nothing
		        	MyLog.debug("NotificationsEngine: no need to sync right now");
		        }
		        
		        // Register receiver for incoming sync intents
		        this.notificationReceiver = new NotificationBroadcastReceiver(handler);
		        activity.getApplicationContext().registerReceiver(this.notificationReceiver, intentFilter);
		    	
		        setState(EngineState.REGISTERED);
		        
		        MyLog.info("NotificationsEngine: finished. Broadcast receiver is registered to context " + activity.getClass());
	    	} else {
	    		MyLog.debug("NotificationsEngine: ignoring request.");
	    		return;
	    	}
    	} catch (Exception e) {
    		MyLog.warn("NotificationsEngine: exception occurred while register. calling unregister.: " + Log.getStackTraceString(e));
    		unregister(activity);
    	}
    }

	@Override
	public final void setListener(final INotificationsEngineListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean hasNotification() {
		return pendingNotification != null;
	}

	@Override
	public final INotification takeNotification() {
		INotification retVal = pendingNotification;
		pendingNotification = null;
		return retVal;
	}
}
