package com.zaltator;

/**
 * Told once initialization ends: onSuccess when the SDK is READY, onFailure when it is UNREADY.
 * Both are called on the main thread.
 */
public interface IInitializerListener
{
    void onSuccess();

    void onFailure();
}
