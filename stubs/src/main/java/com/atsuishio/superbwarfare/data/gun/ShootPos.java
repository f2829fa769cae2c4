// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.data.StringOrVec3;

public class ShootPos {
    private String transform = "Default";
    private StringOrVec3 viewDirection;

    public String getTransform() { return transform; }

    public StringOrVec3 getViewDirection() { return viewDirection; }
}
