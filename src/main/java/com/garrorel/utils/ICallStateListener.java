package com.garrorel.utils;

/**
 * Receives the call states that CallListener maps.
 */
public interface ICallStateListener {
    void onCall();

    void onOffHook();

    void onIdle();
}
