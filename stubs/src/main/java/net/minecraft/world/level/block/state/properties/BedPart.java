// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD("head"), FOOT("foot");

    private final String name;

    BedPart(String name) { this.name = name; }

    public String getSerializedName() { return name; }

    @Override public String toString() { return name; }
}
