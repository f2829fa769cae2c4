// Stand-in for NeoForge 21.1 (net.neoforged.api): only the members the mod calls, written from its calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
