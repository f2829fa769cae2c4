// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data;

public class StringOrVec3 {
    private final String string;

    public StringOrVec3(String string) { this.string = string; }

    public String getString() { return string; }
}
