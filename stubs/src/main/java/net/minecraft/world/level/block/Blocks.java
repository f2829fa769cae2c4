// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = new Block(Properties.of().noCollission().noLootTable().air().replaceable());
    public static final Block STONE = new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block BEDROCK = new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block SANDSTONE = new Block(Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block RED_SANDSTONE = new Block(Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block BLACKSTONE = new Block(Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block BASALT = new Block(Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block OBSIDIAN = new Block(Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block CRYING_OBSIDIAN = new Block(Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    /**
     * Magma, cactus, sweet berry bush and wither rose are plain blocks in this stub, so unlike the
     * game they never hurt entities that touch or stand in them.
     */
    public static final Block MAGMA_BLOCK = new Block(Properties.of().strength(0.5F).requiresCorrectToolForDrops());
    public static final Block SOUL_SOIL = new Block(Properties.of().strength(0.5F));
    public static final Block POWDER_SNOW = new Block(Properties.of().strength(0.25F));
    public static final Block MANGROVE_ROOTS = new Block(Properties.of().strength(0.7F));
    public static final Block MUDDY_MANGROVE_ROOTS = new Block(Properties.of().strength(0.7F));
    public static final Block CACTUS = new Block(Properties.of().strength(0.4F));
    public static final Block BAMBOO = new Block(Properties.of().strength(1.0F));
    public static final Block WITHER_ROSE = new Block(Properties.of().noCollission().replaceable());
    public static final Block SWEET_BERRY_BUSH = new Block(Properties.of().noCollission());
    public static final Block MOVING_PISTON = new Block(Properties.of().strength(-1.0F).noLootTable());
    /**
     * Neither campfire sets a light level in this stub, while the game's lit campfires glow, at 15
     * for the normal one and 10 for the soul one.
     */
    public static final Block CAMPFIRE = new CampfireBlock(Properties.of().strength(2.0F));
    public static final Block SOUL_CAMPFIRE = new CampfireBlock(Properties.of().strength(2.0F));
    public static final Block FIRE = new FireBlock(Properties.of().mapColor(MapColor.FIRE).noCollission().replaceable());
    public static final Block SOUL_FIRE = new FireBlock(Properties.of().noCollission().replaceable());
    public static final Block WATER = new LiquidBlock(Fluids.WATER, Properties.of().noCollission().strength(100.0F).noLootTable().replaceable().liquid());
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).noCollission().strength(100.0F).noLootTable().replaceable().liquid());
    public static final Block IRON_BLOCK = new Block(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CARVED_PUMPKIN = new CarvedPumpkinBlock(Properties.of().strength(1.0F));
    public static final Block REDSTONE_BLOCK = new PoweredBlock(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CRAFTER = new CrafterBlock(Properties.of().strength(1.5F, 3.5F));

    /** The game's block tags (its data pack's tags/block files) for the blocks above. */
    public static final java.util.Map<net.minecraft.tags.TagKey<Block>, java.util.Set<Block>> TAGS = java.util.Map.of(
        net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD, java.util.Set.of(STONE),
        net.minecraft.tags.BlockTags.BASE_STONE_NETHER, java.util.Set.of(BASALT, BLACKSTONE));
}
