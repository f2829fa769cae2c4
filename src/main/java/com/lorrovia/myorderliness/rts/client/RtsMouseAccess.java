package com.lorrovia.myorderliness.rts.client;

/** Mouse hooks used by the RTS view. */
public interface RtsMouseAccess {
    /**
     * RtsClient casts the game's mouse handler to this type, so that handler must implement it.
     */
    void myorderliness$captureRtsMouse();

    void myorderliness$clearRtsMotion();
}
