// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.config.server;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ExplosionConfig {
    public static final ModConfigSpec.BooleanValue EXPLOSION_DESTROY = new ModConfigSpec.Builder().define("explosion_destroy", true);
}
