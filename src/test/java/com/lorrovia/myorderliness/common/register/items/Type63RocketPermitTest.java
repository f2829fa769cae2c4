/*
 * Drives a Type 63 rocket crew end to end on one booted dedicated server. The permit absorbs
 * container blocks into a count on the held stack, lends one container to a soldier on a plain
 * click and takes it back on a sneaking click. The machete sends crews to positions and orders
 * fire, and the firing-parameters item hands out targets. Every helper acts through
 * player.gameMode, as a client click would. Results are read back from the held stack's custom
 * data, soldier and launcher inventories, and the lang key of the player's last chat message. The
 * tests share the server, level, player and the stone floor laid in boot, and nothing resets them
 * between tests.
 */
package com.lorrovia.myorderliness.common.register.items;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Type63Entity;
import com.atsuishio.superbwarfare.init.ModBlocks;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rocket crew deploys, loads and fires a Type 63 from the permit, the machete and the firing-parameters item. */
class Type63RocketPermitTest {
    /**
     * JUnit creates this directory once for the class; the booted server keeps its world and files
     * in it.
     */
    @TempDir
    static Path dir;
    /**
     * Set once in boot and reused by both tests, so a test's inventories and received messages are
     * still there when the next test runs.
     */
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        // Booting as a dedicated server means these tests run only server-side logic.
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
        // Lays a stone floor at y = 63 over x -12..40 and z -12..12, which is 53 × 25 = 1325
        // blocks. It lies under the player's start at x -4.5, the crates, the soldiers at x 4.5,
        // the machete spots at x 16 and the second test's corner near (-8, -8).
        for (int x = -12; x <= 40; x++) for (int z = -12; z <= 12; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        player = TestHost.join(server, "Battery");
        // A team ends the newcomer's onboarding freeze, so the commander can walk up to the battery.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level, player, 0), "/teamhelper create battery");
        server.tick();
        // Puts the commander west of the crates and soldiers, on the floor.
        player.moveTo(-4.5, 64, 0.5);
    }

    /**
     * Returns the lang key, not the formatted text, so assertions compare keys. It throws if no
     * message has arrived yet, or if the last one is not a translatable message.
     */
    static String lastMessage() {
        return ((TranslatableContents) player.getReceivedMessages().getLast().getContents()).getKey();
    }

    /**
     * Reads the count from whatever is in the main hand at call time, so the permit must still be
     * held. A stack without custom data, or without the key, reads as 0.
     */
    static int containers() {
        return player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("ContainerCount");
    }

    static void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /**
     * Right-clicks the top face at the block's centre, with the hit marked as outside the block.
     */
    static void useOn(BlockPos pos) {
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Sets both the shift flag and the crouching pose, so a check that reads either one sees the
     * sneak.
     */
    static void sneaking(boolean down) {
        player.setShiftKeyDown(down);
        player.setPose(down ? Pose.CROUCHING : Pose.STANDING);
    }

    /**
     * Returns the first container-block stack found in any slot, or EMPTY when there is none, so
     * callers can assert isEmpty.
     */
    static ItemStack containerOf(RocketEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++)
            if (soldier.getInventory().getItem(i).is(ModBlocks.CONTAINER.get().asItem())) return soldier.getInventory().getItem(i);
        return ItemStack.EMPTY;
    }

    /**
     * The commander is set before the soldier is added to the level, so the soldier enters the
     * world already under this player.
     */
    static RocketEntity rocketSoldier(double x, double z) {
        RocketEntity soldier = com.lorrovia.myorderliness.common.register.ModEntities.ROCKET.get().create(level);
        soldier.moveTo(x, 64, z, 0, 0);
        soldier.setCommander(player);
        level.addFreshEntity(soldier);
        return soldier;
    }

    /**
     * Searches the soldier's block inflated by 5 in each direction. Exactly one launcher must be
     * there, so two launchers within that reach of one soldier fail the assertion.
     */
    static Type63Entity launcherBy(RocketEntity soldier) {
        List<Type63Entity> launchers = level.getEntitiesOfClass(Type63Entity.class, new AABB(soldier.blockPosition()).inflate(5));
        assertEquals(1, launchers.size());
        return launchers.getFirst();
    }

    @Test
    void crewDeploysLoadsStandsByAndFires() {
        BlockPos crate = new BlockPos(0, 64, 6);
        hold(new ItemStack(ModItems.TYPE63_ROCKET_PERMIT.get()));
        // Each round places a fresh container block, marks it as holding a Type 63 and
        // right-clicks it with the permit. Each absorbed crate clears the block and raises the
        // count: 0, then 1, then 2.
        for (int i = 0; i < 2; i++) {
            level.setBlockAndUpdate(crate, ModBlocks.CONTAINER.get().defaultBlockState());
            ((ContainerBlockEntity) level.getBlockEntity(crate)).entityType = ModEntities.TYPE_63.get();
            useOn(crate);
        }
        assertEquals(2, containers());
        assertTrue(level.getBlockState(crate).isAir());

        RocketEntity soldier = rocketSoldier(4.5, 0.5), second = rocketSoldier(4.5, -3.5);
        // A plain click lends one container: the permit goes from 2 to 1, and the soldier's slot 0
        // receives the container with its block-entity data naming the Type 63.
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        assertTrue(soldier.isType63Authorized());
        assertEquals(1, containers());
        assertEquals("superbwarfare:type_63", soldier.getInventory().getItem(0).get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getString("EntityType"));
        // The world can save the soldier with the container it now carries.
        soldier.saveWithoutId(new CompoundTag());
        // A sneaking click revokes the authorization. The container returns (1 back to 2) and slot
        // 0 is left empty.
        sneaking(true);
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        sneaking(false);
        assertFalse(soldier.isType63Authorized());
        assertEquals(2, containers());
        assertTrue(soldier.getInventory().getItem(0).isEmpty());
        // Both soldiers are authorized again, which uses up both containers (2 down to 0).
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        player.gameMode.interactOn(second, InteractionHand.MAIN_HAND);
        assertTrue(soldier.isType63Authorized() && second.isType63Authorized());
        assertEquals(0, containers());
        // Three rockets each in slot 1. Later checks find three in the deployed launcher.
        soldier.getInventory().setItem(1, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.MEDIUM_ROCKET.get(), 3));
        second.getInventory().setItem(1, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.MEDIUM_ROCKET.get(), 3));

        // The machete makes both crews await a position; each click hands the nearest one a spot over 10 blocks off.
        hold(new ItemStack(ModItems.MACHETE.get()));
        // Clicking one soldier is enough to put both crews into the awaiting-position state.
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        assertTrue(soldier.isAwaitingPosition() && second.isAwaitingPosition());
        // The two spots are 12 blocks apart on z, and x 16 is 11.5 blocks from the soldiers' x
        // 4.5.
        useOn(new BlockPos(16, 63, 6));
        useOn(new BlockPos(16, 63, -6));
        // The 400-tick cap keeps a stalled crew from hanging the test; the assertion below then
        // reports it.
        for (int i = 0; i < 400 && !(soldier.isType63Standby() && second.isType63Standby()); i++) server.tick();
        server.tick();
        assertTrue(soldier.isType63Standby() && second.isType63Standby());
        assertEquals("message.myorderliness.standby.ready", lastMessage());
        Type63Entity launcher = launcherBy(soldier), other = launcherBy(second);
        // x > 13 shows the launchers stand near the x-16 spots, not where the soldiers started.
        assertTrue(launcher.getX() > 13 && other.getX() > 13, launcher.position() + " " + other.position());
        // All three rockets from slot 1 are now in the launcher, and the soldier's container is
        // gone because it was deployed as this launcher.
        assertEquals(3, rockets(launcher));
        assertTrue(containerOf(soldier).isEmpty());

        // The firing-parameters item sets each crew's target; the machete in the air asks for one rocket each, which lands there.
        BlockPos target = new BlockPos(76, 63, 2);
        // A 13 × 13 stone patch around the target gives the rockets ground to strike at the
        // target.
        for (int x = 70; x <= 82; x++) for (int z = -4; z <= 8; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        hold(new ItemStack(com.atsuishio.superbwarfare.init.ModItems.FIRING_PARAMETERS.get()));
        // The item is first used on the target block and then on each soldier. Each soldier's
        // firing target then equals that block.
        useOn(target);
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        player.gameMode.interactOn(second, InteractionHand.MAIN_HAND);
        assertEquals(target, soldier.getFiringTargetPos());
        hold(new ItemStack(ModItems.MACHETE.get()));
        // Using the machete in the air, without sneaking, gives the fire order. Two ticks later
        // each launcher has fired once, so 3 rockets become 2.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertEquals("message.myorderliness.machete.fire", lastMessage());
        server.tick();
        server.tick();
        assertEquals(2, rockets(launcher));
        // Facing is the unit vector for the launcher's yaw at zero pitch. Bearing is the flattened
        // unit vector to the target's centre. A dot product above 0.99 means the two differ by
        // less than about 8.1 degrees, since acos(0.99) ≈ 8.1°.
        Vec3 facing = Vec3.directionFromRotation(0, launcher.getYRot()), bearing = Vec3.atCenterOf(target).subtract(launcher.position()).multiply(1, 0, 1).normalize();
        assertTrue(facing.dot(bearing) > 0.99, facing + " vs " + bearing);
        // The 200-block box around the target also takes in the launchers about 60 blocks west, so
        // both fresh shots are found. Exactly one shot per crew is expected.
        List<VehicleProjectileEntity> shots = level.getEntitiesOfClass(VehicleProjectileEntity.class, new AABB(target).inflate(200));
        assertEquals(2, shots.size());
        // The list keeps the projectile objects, so their last positions can still be read after
        // they are removed.
        for (int i = 0; i < 400 && shots.stream().anyMatch(VehicleProjectileEntity::isAlive); i++) server.tick();
        for (VehicleProjectileEntity shot : shots) {
            // y = 64 is the top face of the y-63 floor. Each shot must stop there, within 4 blocks
            // of the target's centre.
            assertEquals(64.0, shot.getY(), 1.0E-6, "struck the ground");
            assertTrue(shot.position().distanceTo(Vec3.atCenterOf(target)) < 4, shot.position() + " vs " + target);
        }

        // Autofire empties the launchers; with no rockets left nearby a crew packs its launcher back into its container.
        sneaking(true);
        // A sneaking use of the machete in the air switches the crews to autofire instead of
        // firing once.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        sneaking(false);
        assertTrue(soldier.isType63AutoFire());
        // Up to 20 ticks for the launcher, left with 2 rockets, to empty and be packed. Its
        // container then again names the Type 63 in the soldier's inventory.
        for (int i = 0; i < 20 && launcher.isAlive(); i++) server.tick();
        assertFalse(launcher.isAlive());
        assertEquals("superbwarfare:type_63", containerOf(soldier).get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getString("EntityType"));

        // Drops the whole machete stack, which ends both crews' authorizations and sends the
        // dropped message.
        player.drop(true);
        assertTrue(player.getMainHandItem().isEmpty());
        assertFalse(soldier.isType63Authorized() || second.isType63Authorized());
        assertEquals("message.myorderliness.machete.dropped", lastMessage());
    }

    @Test
    void permitAbsorbsOnlyType63ContainersAndGatesAuthorization() {
        // One crate holds a T-90A and the other will hold a Type 63. Both sit on the floor near
        // (-8, -8).
        BlockPos tankCrate = new BlockPos(-8, 64, -8), crate = new BlockPos(-8, 64, -6);
        level.setBlockAndUpdate(tankCrate, ModBlocks.CONTAINER.get().defaultBlockState());
        ((ContainerBlockEntity) level.getBlockEntity(tankCrate)).entityType = ModEntities.T_90A.get();
        hold(new ItemStack(ModItems.TYPE63_ROCKET_PERMIT.get()));
        // The permit ignores a container for any other vehicle: the count stays 0 and the block
        // stays in place.
        useOn(tankCrate);
        assertEquals(0, containers());
        assertFalse(level.getBlockState(tankCrate).isAir());

        RocketEntity soldier = rocketSoldier(-6.5, -8.5);
        // With no containers on the permit, a plain click only reports that. A sneaking click on a
        // soldier who was never authorized reports not_authorized.
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        assertEquals("message.myorderliness.permit.no_containers", lastMessage());
        sneaking(true);
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        sneaking(false);
        assertEquals("message.myorderliness.permit.not_authorized", lastMessage());
        for (int i = 0; i < 2; i++) {
            level.setBlockAndUpdate(crate, ModBlocks.CONTAINER.get().defaultBlockState());
            ((ContainerBlockEntity) level.getBlockEntity(crate)).entityType = ModEntities.TYPE_63.get();
            useOn(crate);
        }
        assertEquals(2, containers());
        // A stray rocket in slot 3 blocks authorization. The soldier stays unauthorized, and both
        // containers remain on the permit.
        soldier.getInventory().setItem(3, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.MEDIUM_ROCKET.get()));
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        assertEquals("message.myorderliness.permit.clear_inventory", lastMessage());
        assertFalse(soldier.isType63Authorized());
        assertEquals(2, containers());

        // A crew whose container was taken back out gives up at the spot it is sent to and its authorization ends.
        soldier.getInventory().setItem(3, ItemStack.EMPTY);
        // With slot 3 cleared, this click authorizes the soldier. Emptying slot 0 then removes the
        // container it was just given.
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        soldier.getInventory().setItem(0, ItemStack.EMPTY);
        hold(new ItemStack(ModItems.MACHETE.get()));
        player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        // The spot lies about 5 blocks east of the soldier, on the floor.
        useOn(new BlockPos(-2, 63, -9));
        assertEquals("message.myorderliness.machete.position_set", lastMessage());
        // Up to 200 ticks for the crew, which has no container, to reach the spot and lose its
        // authorization.
        for (int i = 0; i < 200 && soldier.isType63Authorized(); i++) server.tick();
        assertFalse(soldier.isType63Authorized());
    }

    /**
     * Sums the stack counts of every launcher slot, whatever item each slot holds.
     */
    static int rockets(Type63Entity launcher) {
        int n = 0;
        for (int i = 0; i < launcher.getContainerSize(); i++) n += launcher.getItem(i).getCount();
        return n;
    }
}
