/*
 * Commands the player's rocket soldiers found within a box reaching 48 blocks past the player's
 * hitbox, with nearest-first lists from two helper queries. Right-clicking one's own authorized
 * rocket soldier sets every authorized soldier in range to await a position. Right-clicking a
 * block then hands that position to the nearest awaiting soldier. Right-clicking air fires the
 * soldiers on standby, or with crouching sets auto-fire for all of them to one new value. Dropping
 * the item revokes the Type63 authorization of the soldiers in range.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.entity.RocketEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 砍刀物品（指挥火箭兵）。
 *
 * <ul>
 *   <li>右键点击方块 → 将位置交给最近的待命火箭兵</li>
 *   <li>Shift + 右键 → 切换自动/手动开火模式</li>
 *   <li>右键空气 → 让就绪的火箭兵开火</li>
 *   <li>对火箭兵右键 → 让所有已授权火箭兵等待位置</li>
 *   <li>丢出物品 → 取消火箭兵授权</li>
 * </ul>
 */
public class MacheteItem extends Item {

    /**
     * inflate grows the box by this amount on every side, so the search is a box, not a sphere. A
     * soldier 40 blocks east and 40 north is found although it is about 56.6 blocks away.
     */
    private static final double SEARCH_RANGE = 48.0;

    public MacheteItem(Properties properties) {
        super(properties);
    }

    // ═══════════════════════════════════════════════════════════
    // 工具方法：搜索范围内的火箭兵
    // ═══════════════════════════════════════════════════════════

    private List<RocketEntity> getAuthorizedSoldiers(Player player) {
        // Keeps living soldiers in the box that are Type63-authorized and commanded by this
        // player, then sorts them by squared distance, nearest first.
        AABB box = player.getBoundingBox().inflate(SEARCH_RANGE);
        List<RocketEntity> list = player.level().getEntitiesOfClass(
                RocketEntity.class, box,
                s -> s.isAlive() && s.isType63Authorized() && player.getUUID().equals(s.getCommanderUuid()));
        // 按距离排序（近优先）
        list.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        return list;
    }

    /**
     * Same search with one more condition, that the soldier is awaiting a position; useOn relies
     * on index 0 being the nearest such soldier.
     */
    private List<RocketEntity> getAwaitingSoldiers(Player player) {
        AABB box = player.getBoundingBox().inflate(SEARCH_RANGE);
        List<RocketEntity> list = player.level().getEntitiesOfClass(
                RocketEntity.class, box,
                s -> s.isAlive() && s.isType63Authorized() && s.isAwaitingPosition()
                        && player.getUUID().equals(s.getCommanderUuid()));
        list.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        return list;
    }

    // ═══════════════════════════════════════════════════════════
    // 对火箭兵交互：全部进入等待位置
    // ═══════════════════════════════════════════════════════════

    @Override
    public @NotNull InteractionResult interactLivingEntity(
            @NotNull ItemStack stack,
            @NotNull Player player,
            @NotNull LivingEntity target,
            @NotNull InteractionHand hand) {
        // The client only reports success, and all changes happen on the server.
        if (player.level().isClientSide) return InteractionResult.SUCCESS;
        if (!(target instanceof RocketEntity soldier)) return InteractionResult.PASS;
        // The clicked soldier must be alive, authorized and commanded by this player; otherwise
        // the click passes.
        if (!soldier.isAlive() || !soldier.isType63Authorized()) return InteractionResult.PASS;
        if (!player.getUUID().equals(soldier.getCommanderUuid())) return InteractionResult.PASS;

        // 所有已授权的火箭兵等待点位
        List<RocketEntity> all = getAuthorizedSoldiers(player);
        // Applies to every authorized soldier in range, not only the one that was clicked.
        for (RocketEntity s : all) {
            s.setAwaitingPosition(true);
        }

        player.displayClientMessage(
                Component.translatable("message.myorderliness.machete.awaiting"), true);
        return InteractionResult.SUCCESS;
    }

    // ═══════════════════════════════════════════════════════════
    // 右键方块 → 设定位置
    // ═══════════════════════════════════════════════════════════

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        // Without a player there is no commander to search from, so nothing is assigned.
        if (player == null || level.isClientSide) return InteractionResult.SUCCESS;

        List<RocketEntity> awaiting = getAwaitingSoldiers(player);
        // With no awaiting soldier the click passes without any message.
        if (awaiting.isEmpty()) return InteractionResult.PASS;

        // 交给最近的待命士兵
        RocketEntity nearest = awaiting.get(0);
        // Only the nearest awaiting soldier gets this block position, and the other awaiting
        // soldiers are left unchanged by this click.
        BlockPos pos = context.getClickedPos();
        nearest.requestLoad(pos);

        player.displayClientMessage(
                Component.translatable("message.myorderliness.machete.position_set",
                        pos.getX(), pos.getY(), pos.getZ()),
                true);
        return InteractionResult.SUCCESS;
    }

    // ═══════════════════════════════════════════════════════════
    // 右键空气 → 开火
    // ═══════════════════════════════════════════════════════════

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(
            @NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        // The no-soldiers message covers both the crouch toggle and firing.
        List<RocketEntity> soldiers = getAuthorizedSoldiers(player);
        if (soldiers.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.machete.no_soldiers"), true);
            return InteractionResultHolder.success(stack);
        }

        // The new mode is the inverse of the nearest soldier's mode, and it is applied to all of
        // them. For example, if the nearest has auto-fire on and others are mixed, every soldier
        // ends up off.
        if (player.isCrouching()) {
            // Shift + 右键空气 → 切换自动/手动模式
            boolean newState = !soldiers.get(0).isType63AutoFire();
            for (RocketEntity s : soldiers) {
                s.setType63AutoFire(newState);
            }
            player.displayClientMessage(
                    Component.translatable(newState
                            ? "message.myorderliness.machete.autofire.on"
                            : "message.myorderliness.machete.autofire.off"),
                    true);
            return InteractionResultHolder.success(stack);
        }

        // 设置所有待命中的士兵开火
        boolean anyStandby = soldiers.stream().anyMatch(RocketEntity::isType63Standby);
        boolean anyAwaiting = soldiers.stream().anyMatch(RocketEntity::isAwaitingPosition);

        // Standby takes precedence: if any soldier is on standby, only standby soldiers fire, even
        // while others still await. The still-awaiting message appears only when none is on
        // standby, and not-ready appears when neither is true.
        if (anyStandby) {
            for (RocketEntity s : soldiers) {
                if (s.isType63Standby()) {
                    s.requestFire();
                }
            }
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.machete.fire"), true);
        } else if (anyAwaiting) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.machete.still_awaiting"), true);
        } else {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.machete.not_ready"), true);
        }

        return InteractionResultHolder.success(stack);
    }

    // ═══════════════════════════════════════════════════════════
    // 丢出物品 → 取消所有火箭兵授权
    // ═══════════════════════════════════════════════════════════

    @Override
    public boolean onDroppedByPlayer(@NotNull ItemStack stack, Player player) {
        // Revocation happens only on the server, and only soldiers within range lose
        // authorization; soldiers farther away keep it.
        if (!player.level().isClientSide) {
            boolean any = false;
            List<RocketEntity> rocketSoldiers = getAuthorizedSoldiers(player);
            if (!rocketSoldiers.isEmpty()) {
                for (RocketEntity s : rocketSoldiers) {
                    s.setType63Authorized(false);
                }
                any = true;
            }
            // The drop message is shown only if at least one soldier was revoked.
            if (any) {
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.machete.dropped"), true);
            }
        }
        // Returning true lets the drop go ahead in every case.
        return true;
    }
}
