// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.block.property;

public enum BlockPart {
    FLB, FRB, BLB, BRB, FLT, FRT, BLT, BRT
}
