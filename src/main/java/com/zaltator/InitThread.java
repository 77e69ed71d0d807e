package com.zaltator;

import android.content.Context;
import android.util.Log;

/**
 * The work newInstance starts: the SDK's start-up exchange with its backend. The state is
 * INITIALIZING meanwhile, then READY when the backend answered, or UNREADY when it could not be
 * reached or answered with an error.
 */
class InitThread extends Thread
{
    private final ZaltatorManager manager;

    public InitThread(ZaltatorManager manager)
    {
        super("Zaltator Init Thread");
        this.manager = manager;
    }

    @Override
    public void run()
    {
        this.manager.setState(ZaltatorManager.InitState.INITIALIZING);
        try
        {
            Context context = this.manager.getAppContext();
            // Asks for the user's pending purchase status; a user the backend does not know yet
            // has none (null). The answer waits in the engine until the next sync replaces it.
            Notification notification = Communicator.getInstance(context).getPurchaseStatus(context);
            NotificationsEngine.getInstance().pendingNotification = notification;
            MyLog.info("InitThread: backend answered. Zaltator is ready.");
            this.manager.setState(ZaltatorManager.InitState.READY);
        }
        catch (InterruptedException e)
        {
            // newInstance replaced this manager; its state no longer matters.
            MyLog.debug("InitThread: interrupted.");
        }
        catch (Exception e)
        {
            MyLog.error("InitThread: initialization failed: " + Log.getStackTraceString(e));
            this.manager.setState(ZaltatorManager.InitState.UNREADY);
        }
    }
}
