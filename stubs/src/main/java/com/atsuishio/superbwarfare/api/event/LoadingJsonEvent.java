// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.api.event;

import net.neoforged.bus.api.Event;

public class LoadingJsonEvent extends Event {
    private final String id;
    private String jsonStr;

    public LoadingJsonEvent(String id, String jsonStr) { this.id = id; this.jsonStr = jsonStr; }

    public String getId() { return id; }

    public String getJsonStr() { return jsonStr; }

    public void setJsonStr(String jsonStr) { this.jsonStr = jsonStr; }
}
