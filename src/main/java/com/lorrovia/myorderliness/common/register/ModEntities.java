/*
 * Declares the mod's entity types in the "myorderliness" namespace: a bomber, two bomb types, a
 * T800 vehicle with a separate brain entity, and four humanoid-sized creature types. Each supplier
 * sets the hitbox, the client tracking range and, for the first five, a per-tick update interval
 * and fire immunity, then builds under the same id as its registry name. No type exists until
 * register attaches the deferred register to the mod event bus. The suppliers are resolved during
 * registration, so the returned Supplier fields must not be read before then.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.RecruitEntity;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsHydrogenBombEntity;
import com.lorrovia.myorderliness.t800.T800VehicleEntity;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "myorderliness");

    /**
     * Sized 4 blocks wide and 5.5 tall, with tracking range counted in chunks; updateInterval(1)
     * sends position updates every tick for fast-moving flight.
     */
    public static final Supplier<EntityType<B2BomberEntity>> B2_SPIRIT = ENTITIES.register("b2_spirit",
            () -> EntityType.Builder.of(B2BomberEntity::new, MobCategory.MISC)
                    .sized(4.0f, 5.5f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .fireImmune()
                    .build("b2_spirit"));

    /**
     * Misc category keeps the bomb out of mob spawning caps; fire immunity prevents burning damage
     * while it falls.
     */
    public static final Supplier<EntityType<PhysicsAtomicBombEntity>> ATOMIC_BOMB = ENTITIES.register("atomic_bomb",
            () -> EntityType.Builder.of(PhysicsAtomicBombEntity::new, MobCategory.MISC)
                    .sized(3.0f, 3.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build("atomic_bomb"));

    /**
     * Same settings as the atomic bomb but with a larger 4-block hitbox.
     */
    public static final Supplier<EntityType<PhysicsHydrogenBombEntity>> HYDROGEN_BOMB = ENTITIES.register("hydrogen_bomb",
            () -> EntityType.Builder.of(PhysicsHydrogenBombEntity::new, MobCategory.MISC)
                    .sized(4.0f, 4.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build("hydrogen_bomb"));

    /**
     * A tall, narrow hitbox of 0.9 by 3 blocks with a short tracking range of 12 chunks.
     */
    public static final Supplier<EntityType<T800VehicleEntity>> T800 = ENTITIES.register("t800",
            () -> EntityType.Builder.of(T800VehicleEntity::new, MobCategory.MISC)
                    .sized(0.9f, 3.0f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build("t800"));

    /**
     * noSave keeps the brain out of saved chunk data, so it is gone after an unload or restart;
     * creature category makes it count toward the creature cap.
     */
    public static final Supplier<EntityType<T800BrainEntity>> T800_BRAIN = ENTITIES.register("t800_brain",
            () -> EntityType.Builder.of(T800BrainEntity::new, MobCategory.CREATURE)
                    .sized(0.75f, 3.0f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .noSave()
                    .build("t800_brain"));

    /**
     * Standard player-sized hitbox; default update interval and no fire immunity, unlike the types
     * above.
     */
    public static final Supplier<EntityType<RecruitEntity>> RECRUIT = ENTITIES.register("recruit",
            () -> EntityType.Builder.of(RecruitEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 2.0f)
                    .clientTrackingRange(32)
                    .build("recruit"));

    /**
     * Shares the humanoid hitbox and creature category of the recruit type.
     */
    public static final Supplier<EntityType<RocketEntity>> ROCKET = ENTITIES.register("rocket",
            () -> EntityType.Builder.of(RocketEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 2.0f)
                    .clientTrackingRange(32)
                    .build("rocket"));

    public static final Supplier<EntityType<AirForceEntity>> AIR_FORCE = ENTITIES.register("air_force",
            () -> EntityType.Builder.of(AirForceEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 2.0f)
                    .clientTrackingRange(32)
                    .build("air_force"));

    public static final Supplier<EntityType<ArmyEntity>> ARMY = ENTITIES.register("army",
            () -> EntityType.Builder.of(ArmyEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 2.0f)
                    .clientTrackingRange(32)
                    .build("army"));

    /**
     * Must be called with the mod event bus during setup so the types register before any spawn or
     * lookup.
     */
    public static void register(IEventBus eventBus) {
        ENTITIES.register(eventBus);
    }
}
