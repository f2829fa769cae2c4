/*
 * A spawn egg that places a soldier and makes the player who used it that soldier's commander. On
 * the server it picks the spawn position from the clicked block, spawns the egg's entity type
 * there, sets the commander, uses up one egg and sends an entity-place game event. Clicks on a
 * spawner block are handed to the parent class.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

/**
 * A custom spawn egg that spawns a soldier and then sets the player using the
 * egg as the new soldier's Commander.
 */
public final class SoldierSpawnEggItem extends DeferredSpawnEggItem {

    public SoldierSpawnEggItem(Supplier<? extends EntityType<? extends AbstractSoldier>> type,
                                int backgroundColor, int highlightColor, Properties properties) {
        super(type, backgroundColor, highlightColor, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client it returns SUCCESS right away without spawning. The server makes the
        // entity.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        BlockPos clickedPos = context.getClickedPos();
        // The parent class handles a block entity that is a Spawner, so the spawner logic in
        // DeferredSpawnEggItem applies there.
        if (level.getBlockEntity(clickedPos) instanceof Spawner) {
            return super.useOn(context);
        }
        // A block with no collision shape, such as tall grass, is spawned into directly. A solid
        // block moves the spawn to the neighbour on the clicked face.
        BlockPos spawnPos = level.getBlockState(clickedPos).getCollisionShape(level, clickedPos).isEmpty()
                ? clickedPos : clickedPos.relative(context.getClickedFace());
        ItemStack stack = context.getItemInHand();
        // The last flag is true only when the spawn moved off a solid block and the top face was
        // clicked.
        Entity entity = getType(stack).spawn(level, stack, context.getPlayer(), spawnPos,
                MobSpawnType.SPAWN_EGG, true,
                !clickedPos.equals(spawnPos) && context.getClickedFace() == Direction.UP);
        if (entity != null) {
            // Without a player, for example when used by something other than a player, the
            // soldier spawns with no commander.
            if (entity instanceof AbstractSoldier soldier && context.getPlayer() != null) {
                soldier.setCommander(context.getPlayer());
            }
            // One egg is used only when an entity appeared. The result is CONSUME whether or not
            // the spawn worked.
            stack.consume(1, context.getPlayer());
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, clickedPos);
        }
        return InteractionResult.CONSUME;
    }
}
