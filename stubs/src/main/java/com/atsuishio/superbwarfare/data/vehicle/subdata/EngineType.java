// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public enum EngineType {
    EMPTY, WHEEL, TRACK, HELICOPTER, AIRCRAFT, TOM6, AIRSHIP
}
