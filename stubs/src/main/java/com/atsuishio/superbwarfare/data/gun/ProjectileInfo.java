// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

public class ProjectileInfo {
    private String itemId = "";

    public ProjectileInfo() {}

    public ProjectileInfo(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
