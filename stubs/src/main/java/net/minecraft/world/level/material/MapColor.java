// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public final int id;
    public final int col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
