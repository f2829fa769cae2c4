// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class CrafterBlock extends Block implements EntityBlock {
    /** The face it ejects its results from. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    /**
     * The game's crafter keeps an orientation, a triggered and a crafting property in its block
     * state, while this stub has only a facing and keeps the triggered flag in its block entity.
     */
    public CrafterBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CrafterBlockEntity(pos, state); }

    /** A redstone signal arriving triggers one craft 4 ticks later; it triggers again only after the signal is gone. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter) || crafter.isTriggered() == powered) return;
        crafter.setTriggered(powered);
        if (powered) level.scheduleTick(pos, this, 4);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { dispenseFrom(state, level, pos); }

    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(Level level, CraftingInput input) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    /** Crafts the grid's recipe once: the result is thrown out of the front face, then each input stack gives one item. */
    protected void dispenseFrom(BlockState state, ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        CraftingInput input = crafter.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = getPotentialResults(level, input);
        if (recipe.isEmpty()) return;
        ItemStack result = recipe.get().value().assemble(input, level.registryAccess());
        if (result.isEmpty()) return;
        Direction front = state.getValue(FACING);
        // Unlike the game, the result never goes into a container in front, and recipe remainders
        // such as empty buckets are not put back.
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5 + front.getStepX() * 0.7, pos.getY() + 0.5 + front.getStepY() * 0.7,
                pos.getZ() + 0.5 + front.getStepZ() * 0.7, result);
        item.setDeltaMovement(front.getStepX() * 0.1, front.getStepY() * 0.1, front.getStepZ() * 0.1);
        level.addFreshEntity(item);
        for (ItemStack stack : crafter.getItems()) if (!stack.isEmpty()) stack.shrink(1);
        crafter.setChanged();
    }
}
