/*
 * Handles two player interactions with the T800. A crowbar right-click on a placed T800 container
 * turns it into a T800VehicleEntity. A click on a T800 brain entity is forwarded to the vehicle
 * that owns it. The vehicle is found through the brain's vehicleId, which the vehicle sets when it
 * spawns its brain.
 */
package com.lorrovia.myorderliness.t800;

import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "myorderliness")
public final class T800Events {
    /**
     * HIGHEST priority lets this handler cancel the click before lower-priority listeners,
     * including the container's own block use, can act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void open(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once per hand, so handling only the main hand keeps one click from
        // opening the container twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Level level = event.getLevel(); BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof ContainerBlockEntity be)
                || be.entityType != ModEntities.T800.get()) return;
        // Only items in the common "c:tools/crowbar" tag open the container; any other item leaves
        // the click untouched.
        if (!event.getItemStack().is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/crowbar")))) return;
        // The event is cancelled on both sides before the server-only work, so the client also
        // skips its normal block use.
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        if (level.isClientSide) return;
        // When opening is refused, the player sees a message in the action bar (the true flag) and
        // the block stays in place.
        if (!ContainerBlock.canOpen(level, pos, be.entityType, be.entityTag)) {
            event.getEntity().displayClientMessage(Component.translatable("des.superbwarfare.container.fail.open"), true); return;
        }
        T800VehicleEntity robit = ModEntities.T800.get().create(level); if (robit == null) return;
        // A copy is loaded so the vehicle's own data changes never reach the block entity's stored
        // tag.
        if (be.entityTag != null) robit.load(be.entityTag.copy());
        robit.setOwnerUUID(event.getEntity().getUUID());
        // The vehicle is centred on the block and faces the same way as the container block.
        robit.moveTo(pos.getX()+0.5,pos.getY(),pos.getZ()+0.5,level.getBlockState(pos).getValue(ContainerBlock.FACING).toYRot(),0f);
        // The block is removed only if the spawn succeeded, so a failed spawn leaves the container
        // to retry.
        if (level.addFreshEntity(robit)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null,pos,SoundEvents.IRON_GOLEM_REPAIR,SoundSource.BLOCKS,0.8f,0.65f);
        }
    }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        // A brain with no linked vehicle falls through to normal entity interaction.
        if (!(event.getTarget() instanceof T800BrainEntity brain) || brain.vehicleId == null) return;
        if (brain.level() instanceof ServerLevel l && l.getEntity(brain.vehicleId) instanceof T800VehicleEntity vehicle) {
            event.setCanceled(true); event.setCancellationResult(vehicle.interact(event.getEntity(), event.getHand()));
        } else if (brain.level().isClientSide) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); }
    }
}
