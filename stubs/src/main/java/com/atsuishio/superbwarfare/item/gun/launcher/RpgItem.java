// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.gun.launcher;

import com.atsuishio.superbwarfare.item.gun.GunItem;

public class RpgItem extends GunItem {
    public RpgItem(Properties properties) { super(properties); }
}
