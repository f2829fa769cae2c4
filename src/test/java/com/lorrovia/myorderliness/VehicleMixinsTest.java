/*
 * Builds one server world for all tests and shares it through static fields: mods loaded for the
 * dedicated-server side, the overworld, and a player named Commander who commands every crewman
 * made by crew. Each test spawns Superb Warfare vehicles with vehicle and seats soldiers with
 * crew. It then drives the vehicle by calling its tick and move methods directly and checks what
 * the mod's mixins change. Client-side copies are made in a fresh ClientLevel and fed the server
 * entity's packed synced data, the same data a client receives.
 */
package com.lorrovia.myorderliness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.FixedWingAiView;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.FixedWingBrakes;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.TankArmamentView;
import com.lorrovia.myorderliness.common.api.team.TeamManager;

import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vehicle mixins change Superb Warfare's vehicles in the stand-in host. */
class VehicleMixinsTest {
    /**
     * Set once in boot and shared by every test, so entities and teams made by one test are still
     * in the world when the next test runs.
     */
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer commander;

    /**
     * JUnit runs this once before any test and injects a temporary directory that holds the world
     * folder.
     */
    @BeforeAll
    static void boot(@TempDir Path dir) {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
        // The player's UUID is derived from the name bytes, so the same name always gets the same
        // UUID.
        commander = TestHost.join(server, "Commander");
    }

    /**
     * Makes a soldier of the given type under Commander, adds it to the level, then seats it in
     * the vehicle. The authorized flag is passed straight to setVehicleAuthorized.
     */
    private static <T extends AbstractSoldier> T crew(EntityType<T> type, boolean authorized, VehicleEntity vehicle) {
        T soldier = type.create(level);
        soldier.setCommander(commander);
        soldier.setVehicleAuthorized(authorized);
        level.addFreshEntity(soldier);
        // Passing true forces the mount, so the vehicle's usual can-ride checks do not decide
        // whether the soldier boards.
        soldier.startRiding(vehicle, true);
        return soldier;
    }

    /**
     * Every vehicle here, client copies included, is placed at block centre (0.5, 64, 0.5). The
     * client-copy tests compare against that position.
     */
    private static <T extends VehicleEntity> T vehicle(EntityType<T> type, Level in) {
        T vehicle = type.create(in);
        vehicle.setPos(0.5, 64, 0.5);
        in.addFreshEntity(vehicle);
        return vehicle;
    }

    /** The AH-6 stores 15M energy; a gunner's "Passenger" weapon aims where the AI crewman holding it looks. */
    @Test
    void ah6CapacityAndGunnerAim() {
        assertEquals(15_000_000, vehicle(ModEntities.AH_6.get(), level).getMaxEnergy());
        // The Kirov is the contrast case: the capacity change must not reach other vehicle types.
        assertEquals(0, vehicle(ModEntities.KIROV.get(), level).getMaxEnergy());

        VehicleEntity tank = vehicle(ModEntities.T_90A.get(), level);
        // Seats fill in call order, so this idle crewman takes seat 0 and the gunner below ends up
        // in seat 2.
        crew(com.lorrovia.myorderliness.common.register.ModEntities.ARMY.get(), false, tank);
        var idle = crew(com.lorrovia.myorderliness.common.register.ModEntities.ARMY.get(), false, tank);
        var gunner = crew(com.lorrovia.myorderliness.common.register.ModEntities.ARMY.get(), true, tank);
        idle.setYRot(0);
        // The idle crewman and the gunner face different yaws, 0 and 90. A match with the gunner's
        // view vector therefore cannot come from the idle crewman.
        gunner.setYRot(90);
        assertEquals(2, tank.getSeatIndex(gunner));
        assertEquals(gunner.getViewVector(1.0F), tank.getShootVec("Hmg", 1.0F));
    }

    /** Wheel brakes grip harder on request; an AI-flown plane flies by the server's word on clients. */
    @Test
    void fixedWingBrakeAndAiFlight() {
        VehicleEntity plane = vehicle(ModEntities.A_10A.get(), level);
        plane.setOnGround(true);
        plane.setDownInputDown(true);
        // The brake request is made before the engine step, so that step already applies the
        // harder grip.
        FixedWingBrakes.request(plane);
        plane.setDeltaMovement(1, 0, 0);
        VehicleEngineUtils.aircraftEngine(plane, new EngineInfo.Aircraft());
        // The plane starts at x speed 1, and one engine step with brakes on must leave exactly
        // 0.86.
        assertEquals(0.86, plane.getDeltaMovement().x, 1e-9);

        crew(com.lorrovia.myorderliness.common.register.ModEntities.AIR_FORCE.get(), true, plane);
        plane.baseTick();
        // A single base tick with an authorized air-force crewman aboard is enough to set the
        // AI-flight flag. The flag is read through the mixin's view interface.
        assertTrue(((FixedWingAiView) plane).myorderliness$isAiFlight());

        VehicleEntity copy = vehicle(ModEntities.A_10A.get(), new ClientLevel(Level.OVERWORLD));
        // packAll copies every synced value, including the AI-flight state, onto the client copy.
        copy.getEntityData().assignValues(plane.getEntityData().packAll());
        copy.setDeltaMovement(0.5, 0, 0);
        copy.baseTick();
        // Even with a speed of 0.5 set, one tick leaves the client copy where it was and keeps its
        // motion unchanged.
        assertEquals(new Vec3(0.5, 64, 0.5), copy.position());
        assertEquals(new Vec3(0.5, 0, 0), copy.getDeltaMovement());
    }

    /** A crewed tank's turret angle reaches clients; its driver crushes the bamboo in its way. */
    @Test
    void tankArmamentAndCrushing() {
        VehicleEntity tank = vehicle(ModEntities.T_90A.get(), level);
        crew(com.lorrovia.myorderliness.common.register.ModEntities.ARMY.get(), true, tank);
        tank.setTurretYRot(30);
        tank.baseTick();
        // One authorized crewman and one tick must give an armament mask of exactly 0b01.
        assertEquals(0b01, ((TankArmamentView) tank).myorderliness$armamentMask());
        VehicleEntity copy = vehicle(ModEntities.T_90A.get(), new ClientLevel(Level.OVERWORLD));
        copy.getEntityData().assignValues(tank.getEntityData().packAll());
        copy.baseTick();
        // The turret angle set on the server, 30, must arrive in the client copy through synced
        // data.
        assertEquals(30, copy.getTurretYRot(), 1e-4);

        BlockPos bamboo = new BlockPos(0, 64, 3);
        // Flag 3 updates neighbours and sends the change to clients. The bamboo stands at z 3,
        // ahead of the tank at z 0.5.
        level.setBlock(bamboo, Blocks.BAMBOO.defaultBlockState(), 3);
        // A single self-move of one block along +z must clear the bamboo.
        tank.move(MoverType.SELF, new Vec3(0, 0, 1));
        assertTrue(level.getBlockState(bamboo).isAir());
    }

    /** A tower picks and drops targets by its owner's team hostility. */
    @Test
    void towerFollowsTeamHostility() {
        ServerPlayer owner = TestHost.join(server, "TowerOwner");
        ServerPlayer other = TestHost.join(server, "Other");
        other.setPos(4.5, 64, 0.5);
        // The tower uses an EntityType built on the spot, not a registered one.
        AutoAimableEntity tower = vehicle(EntityType.Builder.of(AutoAimableEntity::new, MobCategory.MISC).build("tower"), level);
        CompoundTag tag = tower.saveWithoutId(new CompoundTag());
        tag.putUUID("Owner", owner.getUUID());
        // The owner is set through a save-edit-load round trip, so it goes through the same NBT
        // path a loaded world uses.
        tower.load(tag);

        tower.baseTick();
        // An empty UUID string means the tracker holds no target.
        assertEquals("", tower.getTowerAI().getTracker().getCurrentTargetUUID(), "no teams, no enemies");

        TeamManager.createTeam(owner, "Red");
        TeamManager.createTeam(other, "Blue");
        TeamManager.setHostile(owner, other.getUUID());
        tower.baseTick();
        assertEquals(other.getUUID().toString(), tower.getTowerAI().getTracker().getCurrentTargetUUID());

        TeamManager.cancelHostile(owner, other.getUUID());
        tower.baseTick();
        // Only checks that the former enemy is dropped; some other target is still allowed.
        assertFalse(tower.getTowerAI().getTracker().getCurrentTargetUUID().equals(other.getUUID().toString()));
    }
}
