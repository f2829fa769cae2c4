// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape empty() { return EMPTY; }

    /**
     * Any box is wrapped as given here. Minecraft returns the empty shape for a box thinner than a
     * tiny epsilon on any axis.
     */
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        boolean overlap = false;
        for (AABB x : a.toAabbs()) for (AABB y : b.toAabbs()) overlap |= x.intersects(y);
        return switch (op) {
            case AND -> overlap;
            case OR -> !a.isEmpty() || !b.isEmpty();
        };
    }
}
