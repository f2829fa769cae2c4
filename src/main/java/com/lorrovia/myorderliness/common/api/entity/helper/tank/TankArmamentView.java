/*
 * Declares an armament mask accessor plus publish and apply hooks.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

public interface TankArmamentView {
    int myorderliness$armamentMask();
    void myorderliness$publishArmament();
    void myorderliness$applyArmament();
}
