// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CarvedPumpkinBlock extends Block {
    public CarvedPumpkinBlock(Properties properties) { super(properties); }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(this)) trySpawnGolem(level, pos);
    }

    /**
     * The iron golem's pattern, along x or z: this pumpkin over an iron block with an iron arm to each side, over one iron
     * block, the cells beside the pumpkin and beside the lowest block empty. The blocks are cleared and a player-made iron
     * golem stands where the lowest block was.
     */
    private void trySpawnGolem(Level level, BlockPos head) {
        BlockPos body = head.below(), legs = body.below();
        for (Direction arm : List.of(Direction.EAST, Direction.SOUTH)) {
            List<BlockPos> iron = List.of(body, legs, body.relative(arm), body.relative(arm.getOpposite()));
            List<BlockPos> air = List.of(head.relative(arm), head.relative(arm.getOpposite()), legs.relative(arm), legs.relative(arm.getOpposite()));
            if (!iron.stream().allMatch(p -> level.getBlockState(p).is(Blocks.IRON_BLOCK)) || !air.stream().allMatch(p -> level.getBlockState(p).isAir())) continue;
            level.setBlock(head, Blocks.AIR.defaultBlockState(), 2);
            for (BlockPos p : iron) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            IronGolem golem = EntityType.IRON_GOLEM.create(level);
            golem.setPlayerCreated(true);
            golem.moveTo(legs.getX() + 0.5, legs.getY() + 0.05, legs.getZ() + 0.5, 0.0F, 0.0F);
            level.addFreshEntity(golem);
            return;
        }
    }
}
