/*
 * Toggles a vehicle-authorized flag on soldiers of one configured soldier type commanded by the
 * player: plain use sets it and sneaking use clears it. Each permit is also built with one or more
 * vehicle entity type suppliers, which it exposes through getVehicleType, getVehicleTypes and
 * matchesVehicleType for other code to query. A reflective handle on Level's getEntities, looked
 * up once in the static initializer, backs getAllEntitiesOfClass, which scans every entity in a
 * level by class and filter.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 载具通用许可证。
 * <p>
 * 用此许可证交互自己的指定类型士兵即可授权其使用载具，
 * Shift+交互则清除授权。
 * </p>
 */
public class VehiclePermitItem extends Item {

    private final AbstractSoldier.SoldierType targetSoldierType;
    /**
     * Suppliers are kept unresolved and are called again on each query.
     */
    private final List<Supplier<? extends EntityType<?>>> vehicleTypes;
    private static final Method GET_ENTITIES_METHOD;

    static {
        Method method = null;
        try {
            // The method is looked up by name with no parameters; if it is absent the field stays
            // null and getAllEntitiesOfClass returns an empty list.
            method = Level.class.getDeclaredMethod("getEntities");
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // 找不到该方法时,查询将降级为空结果
        }
        GET_ENTITIES_METHOD = method;
    }

    public VehiclePermitItem(Properties properties, AbstractSoldier.SoldierType targetSoldierType,
                             Supplier<? extends EntityType<?>> vehicleType) {
        // The single-vehicle form wraps the supplier in a one-element list.
        this(properties, targetSoldierType, List.of(vehicleType));
    }

    public VehiclePermitItem(Properties properties, AbstractSoldier.SoldierType targetSoldierType,
                             List<Supplier<? extends EntityType<?>>> vehicleTypes) {
        super(properties);
        this.targetSoldierType = targetSoldierType;
        // List.copyOf stores an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list have no effect here.
        this.vehicleTypes = List.copyOf(vehicleTypes);
    }

    public AbstractSoldier.SoldierType getTargetSoldierType() {
        return targetSoldierType;
    }

    public EntityType<?> getVehicleType() {
        // Returns the first configured type only; an empty list throws IndexOutOfBoundsException
        // here.
        return vehicleTypes.get(0).get();
    }

    public List<EntityType<?>> getVehicleTypes() {
        List<EntityType<?>> result = new ArrayList<>(vehicleTypes.size());
        for (Supplier<? extends EntityType<?>> supplier : vehicleTypes) {
            result.add(supplier.get());
        }
        return result;
    }

    public boolean matchesVehicleType(@Nullable EntityType<?> type) {
        if (type == null) {
            return false;
        }
        for (Supplier<? extends EntityType<?>> candidate : vehicleTypes) {
            // Types are compared by reference identity, not by registry key.
            if (candidate.get() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                           @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        if (!(target instanceof AbstractSoldier soldier)) {
            return InteractionResult.PASS;
        }
        // Soldiers of another type get PASS, leaving them to other interactions.
        if (soldier.getSoldierType() != targetSoldierType) {
            return InteractionResult.PASS;
        }

        if (soldier.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // 检查归属
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            // Only the soldier's recorded commander may change the flag; anyone else gets an
            // action-bar message.
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }

        if (player.isShiftKeyDown()) {
            // 清除授权
            if (!soldier.isVehicleAuthorized()) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            soldier.setVehicleAuthorized(false);
            // The 0 fills the count argument of a message key shared with the Type 63 permit; this
            // permit keeps no count.
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.deauthorized", 0), true);
        } else {
            // 授权
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.already_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            soldier.setVehicleAuthorized(true);
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.authorized", 0), true);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
    }

    /**
     * 跨实体类过滤的辅助方法。
     * <p>
     * 通过反射取得关卡的全部实体，按类与过滤条件筛选；
     * 反射不可用或调用失败时返回空列表。
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Entity> List<T> getAllEntitiesOfClass(Level level, Class<T> entityClass,
                                                                      Predicate<? super T> filter) {
        if (GET_ENTITIES_METHOD == null) {
            return List.of();
        }
        try {
            // getAll walks every entity the level tracks, so the class check and filter run on all
            // of them.
            var getter = (LevelEntityGetter<Entity>) GET_ENTITIES_METHOD.invoke(level);
            List<T> result = new ArrayList<>();
            for (Entity entity : getter.getAll()) {
                if (entityClass.isInstance(entity)) {
                    T typed = (T) entityClass.cast(entity);
                    if (filter.test(typed)) {
                        result.add(typed);
                    }
                }
            }
            return result;
        } catch (Exception ignored) {
            // Any failure in the invoke call, the cast of its result or the filter yields an empty
            // list rather than a partial one.
            return List.of();
        }
    }
}
