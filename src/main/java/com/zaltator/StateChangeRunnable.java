package com.zaltator;

/**
 * Runs on the main thread after a state change and tells the manager's listener: onSuccess when
 * the new state is READY, onFailure when it is UNREADY. INITIALIZING tells nothing. The state is
 * taken when the change is made, so each change is told once.
 */
class StateChangeRunnable implements Runnable
{
    private final ZaltatorManager manager;
    private final ZaltatorManager.InitState state;

    public StateChangeRunnable(ZaltatorManager manager)
    {
        this.manager = manager;
        this.state = manager.state;
    }

    @Override
    public void run()
    {
        IInitializerListener listener = this.manager.listener;
        if (listener == null)
        {
            return;
        }

        if (this.state == ZaltatorManager.InitState.READY)
        {
            listener.onSuccess();
        }
        else if (this.state == ZaltatorManager.InitState.UNREADY)
        {
            listener.onFailure();
        }
    }
}
