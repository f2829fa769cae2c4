// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = Map.copyOf(values); }

    public Block getBlock() { return owner; }

    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return net.minecraft.world.level.block.Blocks.TAGS.getOrDefault(tag, java.util.Set.of()).contains(owner); }

    public boolean isAir() { return owner.properties().isAir(); }

    public boolean liquid() { return owner.properties().isLiquid(); }

    public boolean canBeReplaced() { return owner.properties().isReplaceable(); }

    public boolean isSolid() { return !isAir() && owner.properties().hasCollision() && !liquid(); }

    public boolean blocksMotion() { return isSolid(); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    public void onPlace(net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }

    public void handleNeighborChanged(net.minecraft.world.level.Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.tick(this, level, pos, random); }

    public void entityInside(net.minecraft.world.level.Level level, BlockPos pos, Entity entity) { owner.entityInside(this, level, pos, entity); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return true; }

    /**
     * Fixed false in this stub; Minecraft computes it per state and gives true where the collision
     * shape reaches past one block, as with fences.
     */
    public boolean hasLargeCollisionShape() { return false; }

    public SoundType getSoundType() { return owner.properties().soundType(); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) { return owner.getExplosionResistance(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }

    /**
     * Tests identity with the full-cube instance, unlike Minecraft, which compares shapes by
     * geometry, so an equal but separately built cube fails here.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos) == Shapes.block(); }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return !isAir() && getShape(level, pos) == Shapes.block(); }

    /**
     * Ignores the face, unlike Minecraft, which tests the support shape on that face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    /**
     * Builds a new state per call and accepts any value, unlike Minecraft, which returns the one
     * cached state and rejects values the property lacks.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        return new BlockState(owner, next);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.owner == owner && s.values.equals(values); }

    @Override public int hashCode() { return owner.hashCode() * 31 + values.hashCode(); }

    @Override public String toString() { return "Block{" + owner + "}" + (values.isEmpty() ? "" : values); }
}
