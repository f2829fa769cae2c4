/*
 * Promotes a recruit to a configured soldier type. On a shift-click, a RECRUIT-type
 * AbstractSoldier that has no commander or is commanded by the player is saved to NBT without its
 * commander entries. A new entity of the configured type is created at the same place, loaded from
 * that data, given the player as its commander and added to the world, and the recruit is then
 * discarded.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class SoldierTagItem extends Item {
    /**
     * Used only to build the translation key in the success message. The entity actually created
     * comes from entityType.
     */
    private final AbstractSoldier.SoldierType targetType;
    /**
     * Creates the new soldier. If the created entity is not an AbstractSoldier, no conversion
     * takes place.
     */
    private final Supplier<? extends EntityType<?>> entityType;

    public SoldierTagItem(Properties properties, AbstractSoldier.SoldierType targetType,
                           Supplier<? extends EntityType<?>> entityType) {
        super(properties);
        this.targetType = targetType;
        this.entityType = entityType;
    }

    @Override
    @NotNull
    public InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                 @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        // Only recruits can be tagged. Soldiers of any other type fall through to PASS.
        if (target instanceof AbstractSoldier abstractSoldier && abstractSoldier.getSoldierType() == AbstractSoldier.SoldierType.RECRUIT) {
            if (abstractSoldier.level().isClientSide) return InteractionResult.SUCCESS;
            // A recruit with no commander can be tagged by anyone. A recruit with a commander can
            // be tagged only by that commander.
            if (abstractSoldier.hasCommander() && !player.getUUID().equals(abstractSoldier.getCommanderUuid())) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
                return InteractionResult.SUCCESS;
            }

            Level level = abstractSoldier.level();
            CompoundTag tag = new CompoundTag();
            // The recruit's extra save data is copied into a new tag, so the new soldier gets the
            // recruit's stored state.
            abstractSoldier.addAdditionalSaveData(tag);
            // The two commander keys are removed so the copied data has no commander entries.
            // setCommander then assigns the player.
            tag.remove("CommanderUuid");
            tag.remove("CommanderName");

            Entity newEntity = entityType.get().create(level);
            if (newEntity instanceof AbstractSoldier newSoldier) {
                newSoldier.copyPosition(abstractSoldier);
                newSoldier.readAdditionalSaveData(tag);
                newSoldier.setCommander(player);
                // The new soldier is added before the recruit is discarded, so a soldier stays in
                // the world throughout.
                level.addFreshEntity(newSoldier);
                abstractSoldier.discard();
                player.displayClientMessage(Component.translatable("message.myorderliness.tag.converted",
                        Component.translatable("soldier.type." + targetType.name().toLowerCase())), true);
                return InteractionResult.SUCCESS;
            }
            // When create returns null or not a soldier, the recruit is kept and the click still
            // counts as handled.
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
