// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.data.StringOrVec3;

public class SeekWeaponInfo {
    private StringOrVec3 seekDirection = new StringOrVec3("Default");
    private boolean onlyLockEntity, onlyLockBlock;
    private double minTargetHeight = Double.NEGATIVE_INFINITY, maxTargetHeight = Double.POSITIVE_INFINITY, minTargetSize;
    private double seekAngle, seekRange, maxGuidedRange;
    private int seekTime;

    public StringOrVec3 getSeekDirection() { return seekDirection; }

    public boolean getOnlyLockEntity() { return onlyLockEntity; }

    public boolean getOnlyLockBlock() { return onlyLockBlock; }

    public double getMinTargetHeight() { return minTargetHeight; }

    public double getMaxTargetHeight() { return maxTargetHeight; }

    public double getMinTargetSize() { return minTargetSize; }

    public double getSeekAngle() { return seekAngle; }

    public double getSeekRange() { return seekRange; }

    public double getMaxGuidedRange() { return maxGuidedRange; }

    public int getSeekTime() { return seekTime; }
}
