/*
 * Turns villagers into recruits and hands out commanders. A shift-click on an adult villager that
 * is not a nitwit spawns a RecruitEntity at the villager's spot, owned by the player, keeps any
 * custom name, and removes the villager. Clicking any AbstractSoldier with no commander makes the
 * player its commander. If the soldier already has one, the player is told who it is.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.RecruitEntity;
import com.lorrovia.myorderliness.common.register.ModEntities;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class RecruitTagItem extends Item {

    public RecruitTagItem(Properties properties) {
        super(properties);
    }

    @Override
    @NotNull
    public InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                 @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Only a shift-click starts a conversion. A plain click on a villager falls through to the
        // soldier check and then to PASS.
        if (player.isShiftKeyDown() && target instanceof Villager villager) {
            if (villager.isBaby()) return InteractionResult.PASS;
            // Don't convert nitwits
            if ("nitwit".equals(BuiltInRegistries.VILLAGER_PROFESSION.getKey(
                    villager.getVillagerData().getProfession()).getPath())) {
                return InteractionResult.PASS;
            }
            // These PASS checks come before the client check, so the client and server agree on
            // refused targets. Only valid targets return SUCCESS on the client.
            if (villager.level().isClientSide) return InteractionResult.SUCCESS;

            // create can return null. In that case the villager stays and the result is still
            // SUCCESS.
            RecruitEntity recruit = ModEntities.RECRUIT.get().create(villager.level());
            if (recruit != null) {
                recruit.copyPosition(villager);
                recruit.setCommander(player);
                if (villager.hasCustomName()) {
                    recruit.setCustomName(villager.getCustomName());
                    recruit.setCustomNameVisible(true);
                }
                // The recruit is added before the villager is discarded, so a conversion always
                // leaves one entity in place.
                villager.level().addFreshEntity(recruit);
                villager.discard();
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.recruit_tag.recruit_converted"), true);
            }
            return InteractionResult.SUCCESS;
        }

        // No shift is needed here. Any soldier, whatever its type, can be claimed.
        if (target instanceof AbstractSoldier soldier) {
            if (soldier.level().isClientSide) return InteractionResult.SUCCESS;
            if (soldier.hasCommander()) {
                // With a null name no message is shown, but the click is still consumed and the
                // commander is unchanged.
                String name = soldier.getCommanderName();
                if (name != null) {
                    player.displayClientMessage(
                            Component.translatable("message.myorderliness.recruit_tag.already_assigned", name), true);
                }
                return InteractionResult.SUCCESS;
            }
            soldier.setCommander(player);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.recruit_tag.assigned"), true);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
