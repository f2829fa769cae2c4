// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.A10Entity;
import com.atsuishio.superbwarfare.entity.vehicle.HappiestGhastEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Ju87Entity;
import com.atsuishio.superbwarfare.entity.vehicle.Type63Entity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "superbwarfare");

    /**
     * ah_6, mi_28 and the other types built here with VehicleEntity::new all share the base class
     * and get none of a particular vehicle's behavior, whereas Superb Warfare gives vehicles such
     * as ah_6 and mi_28 entity classes of their own.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> AH_6 = register("ah_6", VehicleEntity::new, 2.8F, 2.9F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> MI_28 = register("mi_28", VehicleEntity::new, 3.0F, 3.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<A10Entity>> A_10A = register("a_10a", A10Entity::new, 5.0F, 3.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Ju87Entity>> JU_87 = register("ju_87", Ju87Entity::new, 4.0F, 3.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> KIROV = register("kirov", VehicleEntity::new, 8.0F, 8.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> AC_130H = register("ac_130h", VehicleEntity::new, 8.0F, 5.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> SODAYO_PICK_UP = register("sodayo_pick_up", VehicleEntity::new, 2.5F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> SODAYO_PICK_UP_HMG = register("sodayo_pick_up_hmg", VehicleEntity::new, 2.5F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> SODAYO_PICK_UP_ROCKET = register("sodayo_pick_up_rocket", VehicleEntity::new, 2.5F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> SODAYO_PICK_UP_TOW = register("sodayo_pick_up_tow", VehicleEntity::new, 2.5F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> T_90A = register("t_90a", VehicleEntity::new, 4.0F, 2.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> ZTZ_99A = register("ztz_99a", VehicleEntity::new, 4.0F, 2.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> M_1A_2 = register("m_1a_2", VehicleEntity::new, 4.0F, 2.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> YX_100 = register("yx_100", VehicleEntity::new, 4.0F, 2.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> PRISM_TANK = register("prism_tank", VehicleEntity::new, 4.0F, 2.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Type63Entity>> TYPE_63 = register("type_63", Type63Entity::new, 1.5F, 1.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<HappiestGhastEntity>> HAPPIEST_GHAST = register("happiest_ghast", HappiestGhastEntity::new, 4.0F, 4.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleProjectileEntity>> VEHICLE_PROJECTILE = register("vehicle_projectile", VehicleProjectileEntity::new, 0.25F, 0.25F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleProjectileEntity>> SC_250 = register("sc_250", VehicleProjectileEntity::new, 0.5F, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleProjectileEntity>> SC_50 = register("sc_50", VehicleProjectileEntity::new, 0.5F, 0.5F);

    /** The projectile entity a weapon's Projectile names (an aerial bomb), else the plain vehicle projectile. */
    public static EntityType<VehicleProjectileEntity> projectile(String id) {
        for (var bomb : java.util.List.of(SC_250, SC_50)) if (bomb.getId().toString().equals(id)) return bomb.get();
        return VEHICLE_PROJECTILE.get();
    }

    private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> register(String name, EntityType.EntityFactory<T> factory, float width, float height) {
        return REGISTRY.register(name, () -> EntityType.Builder.of(factory, MobCategory.MISC).sized(width, height).build(name));
    }
}
