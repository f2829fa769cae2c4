// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    public Properties properties() { return properties; }

    public float getExplosionResistance() { return explosionResistance; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * The block's loot table, data/<namespace>/loot_table/blocks/<path>.json on the classpath: each pool gives, per roll,
     * one stack of each of its minecraft:item entries. No table (or noLootTable) drops nothing.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey((net.minecraft.world.level.block.Block) this);
        if (properties.noLootTable || id == null) return drops;
        // Only fixed entries are read, and the table's conditions, functions, weights and tool
        // rules are skipped, so a silk-touch-only or multi-count drop still yields one plain stack
        // per entry and roll.
        try (java.io.InputStream in = BlockBehaviour.class.getResourceAsStream("/data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json")) {
            if (in == null) return drops;
            com.google.gson.JsonObject table = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            for (com.google.gson.JsonElement pool : table.getAsJsonArray("pools")) {
                // Rolls must be a plain integer here, because a number provider object such as a
                // uniform range makes getAsInt throw, where the game rolls it at random.
                int rolls = pool.getAsJsonObject().has("rolls") ? pool.getAsJsonObject().get("rolls").getAsInt() : 1;
                for (int r = 0; r < rolls; r++) {
                    for (com.google.gson.JsonElement e : pool.getAsJsonObject().getAsJsonArray("entries")) {
                        com.google.gson.JsonObject entry = e.getAsJsonObject();
                        // Entries of other types, such as alternatives or tags, add nothing in
                        // this stub, while the game expands them.
                        if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                        drops.add(new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(entry.get("name").getAsString()))));
                    }
                }
            }
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        return drops;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    /** After the level set this state here (server side), the state before it given. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** A neighbour at neighborPos was set with the neighbour-update flag (server side). */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    /** A tick this block scheduled (Level.scheduleTick) is due. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    /** The redstone power this block gives the neighbour on the given side. */
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        float destroyTime;
        float explosionResistance;
        boolean noLootTable;
        boolean requiresCorrectToolForDrops;
        boolean replaceable;
        boolean liquid;
        boolean air;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        SoundType soundType = SoundType.STONE;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }

        public Properties noCollission() { hasCollision = false; return this; }

        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0.0F, resistance); return this; }

        public Properties strength(float both) { return strength(both, both); }

        public Properties noLootTable() { noLootTable = true; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties air() { air = true; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }

        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }

        public Properties sound(SoundType s) { soundType = s; return this; }

        public float destroyTime() { return destroyTime; }

        public boolean hasCollision() { return hasCollision; }

        public boolean isReplaceable() { return replaceable; }

        public boolean isLiquid() { return liquid; }

        public boolean isAir() { return air; }

        public SoundType soundType() { return soundType; }
    }
}
