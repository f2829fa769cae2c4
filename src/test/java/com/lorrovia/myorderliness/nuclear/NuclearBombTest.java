/*
 * Exercises atomic and hydrogen bombs on one dedicated server that is booted once with a small
 * nuclear-bombs config. It covers placing and dropping bombs by hand, their flight and pickup,
 * aircraft weapon data and bombing runs, harm to entities, tick-by-tick crater carving under its
 * budgets, ray energy, fallout zones and molten rock. Each test lays its own stone and joins fresh
 * players under new names. blastNear picks a blast by its centre, so one test's blasts do not
 * satisfy another's checks. Loops tick the server with caps, and results are read from saved data,
 * client effect holders, block states and chat messages.
 */
package com.lorrovia.myorderliness.nuclear;

import static com.atsuishio.superbwarfare.init.ModEntities.A_10A;
import static com.atsuishio.superbwarfare.init.ModEntities.JU_87;
import static com.atsuishio.superbwarfare.init.ModEntities.KIROV;
import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.network.team.TeamEntryAction;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.client.effect.HydrogenAftermathClient;
import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastClient;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsHydrogenBombEntity;
import com.lorrovia.myorderliness.nuclear.explosion.HydrogenAftermathSavedData;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlast;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastSavedData;
import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The nuclear bombs on one server; each test plays in its own stretch of the world (x = 0, 1000, 2000, ...) so blasts don't reach the others. */
class NuclearBombTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config/myorderliness"));
        // Written before boot. The checks below rest on these values: atomHeight 20 for the drop
        // heights and modificationBudget 16 for the per-tick change cap.
        Files.writeString(config.resolve("nuclear-bombs.toml"), """
                atomicRadius = 10
                atomicDamage = 40
                atomHeight = 20
                atomRadiation = 0.5
                rayDensity = 0.25
                inspectionBudget = 256
                modificationBudget = 16
                """);
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
    }

    /**
     * Inclusive on both ends; flag 3 updates neighbours and sends the change to clients.
     */
    static void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    /** A player logs in at the spot with the client and creates a team on the entry screen, which frees them. */
    static ServerPlayer join(String name, double x, double y, double z) {
        // The UUID comes from the name, so each test uses a new name to get a new player.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        player.moveTo(x, y, z);
        TestHost.connect(player);
        server.getPlayerList().placeNewPlayer(player);
        PacketDistributor.sendToServer(new TeamEntryAction(TeamEntryAction.CREATE, ""));
        return player;
    }

    /**
     * Uses the item on the top face of the block, then takes the first bomb within 4 blocks above
     * or below it. The unchecked cast trusts the caller's type, so a mismatch fails only where the
     * result is used.
     */
    static <T extends PhysicsAtomicBombEntity> T place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        @SuppressWarnings("unchecked")
        T bomb = (T) level.getEntitiesOfClass(PhysicsAtomicBombEntity.class, new AABB(pos).inflate(0, 4, 0)).getFirst();
        return bomb;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** The distance in the owner's last fall message with this key, or NaN. */
    static double fell(ServerPlayer player, String key) {
        // Later matches overwrite earlier ones, so the last message with the key wins. The greedy
        // pattern keeps the text between the last "(" and ")", and a decimal comma becomes a
        // point. For example "fell (14,3)" gives 14.3, and no match at all gives NaN.
        double distance = Double.NaN;
        for (var message : player.getReceivedMessages())
            if (message.getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                distance = Double.parseDouble(message.getString().replaceAll(".*\\((.*)\\)", "$1").replace(',', '.'));
        return distance;
    }

    /** The player puts the bomb on a block at height top, then breaks the block away; ticks until it lands or goes off. */
    static <T extends PhysicsAtomicBombEntity> T drop(ServerPlayer player, ItemStack stack, int x, int top, int z) {
        BlockPos pos = new BlockPos(x, top, z);
        // Puts a stone block at the drop height, places the bomb on it, then breaks it without
        // drops so the bomb falls.
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        T bomb = place(player, stack, pos);
        level.destroyBlock(pos, false);
        // Stops at 100 ticks, or when the bomb lands or is removed by detonating.
        for (int i = 0; i < 100 && !bomb.isRemoved() && !bomb.onGround(); i++) server.tick();
        return bomb;
    }

    static NuclearBlast blastNear(double x, double z) {
        // Matches a blast within 3 blocks on x and on z; returns null when none matches.
        return NuclearBlastSavedData.get(level).activeBlasts().stream()
                .filter(b -> Math.abs(b.center.x - x) < 3 && Math.abs(b.center.z - z) < 3).findFirst().orElse(null);
    }

    @Test
    void bombPlacedByHandFallsReportsItsFallAndDetonatesOnlyPastAtomHeight() {
        fill(-12, 60, -12, 12, 63, 12, Blocks.STONE);
        ServerPlayer player = join("Placer", 8.5, 64, 8.5);
        ItemStack stack = new ItemStack(ModItems.ATOMIC_BOMB.get(), 3);
        // In survival, placing one bomb uses up one of the 3 in the stack, and the placer becomes
        // the owner.
        PhysicsAtomicBombEntity low = place(player, stack, new BlockPos(0, 63, 0));
        assertEquals(2, stack.getCount());
        assertEquals(new Vec3(0.5, 65.7, 0.5), low.position());
        assertEquals(player.getUUID(), low.getOwnerUUID());
        ticks(20);
        assertTrue(low.onGround() && low.isAlive());
        assertEquals(64.0, low.getY(), 1e-6);
        assertEquals(0.7, fell(player, "message.myorderliness.bomb_fall_distance"), 0.2);

        // A drop from a block at y 77 falls more than 10 and less than 20 blocks. That is short of
        // atomHeight 20, so the bomb lands intact and no blast starts.
        PhysicsAtomicBombEntity shortDrop = drop(player, stack, 6, 77, 0);
        double shortFall = fell(player, "message.myorderliness.bomb_fall_distance");
        assertTrue(shortFall > 10 && shortFall < 20, "fell " + shortFall);
        assertTrue(shortDrop.isAlive() && shortDrop.onGround());
        assertNull(blastNear(6.5, 0.5));

        // In creative the stack keeps its one bomb. The drop from y 90 falls at least 20 blocks
        // and sets off a hydrogen blast.
        player.getAbilities().instabuild = true;
        ItemStack hydrogen = new ItemStack(ModItems.HYDROGEN_BOMB.get());
        PhysicsAtomicBombEntity high = drop(player, hydrogen, -6, 90, -6);
        assertEquals(1, hydrogen.getCount());
        assertInstanceOf(PhysicsHydrogenBombEntity.class, high);
        assertTrue(high.isRemoved());
        assertTrue(fell(player, "message.myorderliness.hydrogen_bomb_fall_distance") >= 20);
        assertTrue(blastNear(-5.5, -5.5).hydrogen);
    }

    @Test
    void bombFlightTurnsNoseAlongMotionSpinsSlowsAndIsPickedUpBySneakingWithAnEmptyHand() {
        fill(1990, 60, -12, 2030, 63, 12, Blocks.STONE);
        // A one-block pillar from y 64 to 75. The thrower stands on it at y 76 and places the bomb
        // on its top.
        fill(2000, 64, 0, 2000, 75, 0, Blocks.STONE);
        ServerPlayer player = join("Thrower", 2000.5, 76, 0.5);
        player.setYRot(0.0F);
        // The bomb takes over the player's 0.6 blocks-per-tick eastward motion.
        player.setDeltaMovement(0.6, 0.0, 0.0);
        PhysicsAtomicBombEntity bomb = place(player, new ItemStack(ModItems.ATOMIC_BOMB.get()), new BlockPos(2000, 75, 0));
        assertEquals(0.6, bomb.getDeltaMovement().x, 1e-9);
        ticks(8);
        // 0.6 × 0.99⁵ ≈ 0.571. After 8 ticks the horizontal speed must be below this, which shows
        // drag slowing the bomb.
        assertTrue(bomb.getDeltaMovement().horizontalDistance() < 0.6 * Math.pow(0.99, 5), "drag");
        // A yaw below -30 turns the nose toward +x, where Minecraft's yaw -90 faces, and a
        // positive pitch tips it down along its fall.
        assertTrue(bomb.getYRot() < -30.0F && bomb.getXRot() > 5.0F, bomb.getYRot() + " " + bomb.getXRot());
        assertNotEquals(0.0F, bomb.getFlightRoll(1.0F));
        // Explosion damage is refused, so a bomb is not set off by being hit.
        assertFalse(bomb.hurt(level.damageSources().explosion(null, player), 100.0F));
        ticks(30);
        assertTrue(bomb.onGround() && bomb.isAlive());

        player.moveTo(bomb.getX(), 64, bomb.getZ() + 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand click without sneaking leaves the bomb alone. The sneaking click below
        // removes it and puts a bomb item into one of the 36 inventory slots.
        player.gameMode.interactOn(bomb, InteractionHand.MAIN_HAND);
        assertTrue(bomb.isAlive());
        player.setShiftKeyDown(true);
        player.gameMode.interactOn(bomb, InteractionHand.MAIN_HAND);
        assertTrue(bomb.isRemoved());
        assertTrue(java.util.stream.IntStream.range(0, 36).anyMatch(i -> player.getInventory().getItem(i).is(ModItems.ATOMIC_BOMB.get())));
    }

    static JsonObject loadVehicle(String id, String json) {
        // Posts the load event so listeners can rewrite the vehicle JSON, and parses whatever
        // string it ends with.
        return JsonParser.parseString(NeoForge.EVENT_BUS.post(new LoadingJsonEvent(id, json)).getJsonStr()).getAsJsonObject();
    }

    /** A pilot in the aircraft over the ground at x, with the bomb weapon's ammo entry chosen and its bomb loaded from the aircraft's inventory, fires it; ticks until the bomb is gone. */
    static PhysicsAtomicBombEntity fireBomb(EntityType<? extends VehicleEntity> type, String name, int entry, double x) {
        // Stone 10 blocks either side of x. The aircraft spawns at y 74, above the floor's top at
        // y 63, with the pilot riding it.
        fill((int) x - 10, 60, -12, (int) x + 10, 63, 12, Blocks.STONE);
        ServerPlayer pilot = join(name, x, 74, 0.5);
        VehicleEntity plane = type.create(level);
        plane.moveTo(x, 74, 0.5);
        level.addFreshEntity(plane);
        pilot.startRiding(plane);
        // Entry 1 loads an atomic bomb and any other entry a hydrogen bomb. The number matches the
        // bomb's index in the weapon's AmmoType list, where 0 is the mk_82.
        plane.setItem(0, new ItemStack(entry == 1 ? ModItems.ATOMIC_BOMB.get() : ModItems.HYDROGEN_BOMB.get()));
        plane.modifyGunData("Bomb", g -> g.changeAmmoConsumer(entry, plane));
        // Two ticks before the ammo check, which expects 1 bomb available for the selected entry.
        ticks(2);
        assertEquals(1, plane.getAmmoCount("Bomb"));
        plane.vehicleShoot(pilot, "Bomb", (Vec3) null);
        PhysicsAtomicBombEntity bomb = level.getEntitiesOfClass(PhysicsAtomicBombEntity.class, plane.getBoundingBox().inflate(2)).getFirst();
        assertEquals(pilot, bomb.getOwner());
        assertTrue(bomb.isAerialDrop());
        // Up to 100 ticks for the aerial bomb to fall and be removed on impact.
        for (int i = 0; i < 100 && bomb.isAlive(); i++) server.tick();
        assertTrue(bomb.isRemoved());
        return bomb;
    }

    @Test
    void aircraftDataGainsBothBombsAndABombDroppedFromAnA10OrAJu87DetonatesOnImpact() {
        // The default A-10 data lists the mk_82 first, then the atomic and hydrogen bombs.
        JsonArray ammo = VehicleData.getDefault(A_10A.get()).getWeapon("Bomb").getAsJsonArray("AmmoType");
        assertEquals(List.of("superbwarfare:mk_82", "myorderliness:atomic_bomb", "myorderliness:hydrogen_bomb"),
                ammo.asList().stream().map(e -> e.getAsJsonObject().get("Ammo").getAsString()).toList());
        String a10 = "{\"Weapons\":{\"Bomb\":{\"AmmoType\":" + ammo + "}}}";
        // Posting the event on JSON that already names both bombs returns the same list, so the
        // bombs are not added twice.
        assertEquals(ammo, loadVehicle("superbwarfare:a_10a", a10).getAsJsonObject("Weapons").getAsJsonObject("Bomb").get("AmmoType"));
        assertEquals(3, VehicleData.getDefault(JU_87.get()).getWeapon("Bomb").getAsJsonArray("AmmoType").size());
        // The Kirov's third entry overrides its projectile to the hydrogen bomb and draws it at
        // scale 0.6.
        JsonObject kirov = VehicleData.getDefault(KIROV.get()).getWeapon("Bomb").getAsJsonArray("AmmoType").get(2).getAsJsonObject().getAsJsonObject("Override");
        assertEquals("myorderliness:hydrogen_bomb", kirov.get("Projectile").getAsString());
        assertEquals(0.6, kirov.getAsJsonObject("ProjectileDummyInfo").getAsJsonArray("Scale").get(0).getAsDouble());
        String json = "{\"Weapons\":{\"Bomb\":{\"AmmoType\":{\"Ammo\":\"superbwarfare:mk_82\"}}}}";
        // A vehicle outside the handled set, here the AH-6, comes back as the identical string.
        assertEquals(json, NeoForge.EVENT_BUS.post(new LoadingJsonEvent("superbwarfare:ah_6", json)).getJsonStr());

        // The A-10 at x 1000.5 drops the atomic bomb and gives a non-hydrogen blast. The Ju 87 at
        // 1500.5 drops the hydrogen one.
        assertFalse(fireBomb(A_10A.get(), "Pilot", 1, 1000.5) instanceof PhysicsHydrogenBombEntity);
        assertFalse(blastNear(1000.5, 0.5).hydrogen);
        assertInstanceOf(PhysicsHydrogenBombEntity.class, fireBomb(JU_87.get(), "Stuka", 2, 1500.5));
        assertTrue(blastNear(1500.5, 0.5).hydrogen);
    }

    @Test
    void detonationHurtsBurnsAndPushesEntitiesByDistanceAndCoverForTheOwnerAndSendsTheBlast() {
        fill(2980, 60, -20, 3020, 63, 20, Blocks.STONE);
        // A bedrock wall from x 2996 to 3004, z 4 to 5 and y 64 to 70 stands between the blast at
        // z 0.5 and the covered player at z 7.5.
        fill(2996, 64, 4, 3004, 70, 5, Blocks.BEDROCK);
        // Near stands 4 blocks east of the centre at x 3000.5 and far 7 blocks west. The owner
        // stands 40 blocks east.
        ServerPlayer near = join("Near", 3004.5, 64, 0.5), far = join("Far", 2993.5, 64, 0.5), covered = join("Covered", 3000.5, 64, 7.5);
        ServerPlayer owner = join("Owner", 3040.5, 64, 0.5);
        PhysicsAtomicBombEntity bomb = drop(owner, new ItemStack(ModItems.ATOMIC_BOMB.get()), 3000, 90, 0);
        assertTrue(bomb.isRemoved());
        // Closer means more harm: near ends below 15 health, and far keeps more than near but less
        // than 20. The player behind the wall stays above 19.5.
        assertTrue(near.getHealth() < 15.0F && far.getHealth() > near.getHealth() && far.getHealth() < 20.0F, near.getHealth() + " " + far.getHealth());
        assertTrue(covered.getHealth() > 19.5F);
        assertEquals(owner, near.getLastHurtByMob());
        assertTrue(near.getRemainingFireTicks() > far.getRemainingFireTicks() && far.getRemainingFireTicks() > 0);
        assertEquals(0, covered.getRemainingFireTicks());
        // Pushes point away from the centre: near is thrown east by more than 0.5 and far
        // westward.
        assertTrue(near.getDeltaMovement().x > 0.5 && far.getDeltaMovement().x < 0.0);
        assertEquals(20.0F, owner.getHealth());
        // One effect has reached the client side, and it is not hydrogen.
        var effects = NuclearBlastClient.activeEffects();
        assertEquals(1, effects.size());
        assertFalse(effects.getFirst().hydrogen());
    }

    /** Block states of the box, to compare tick by tick. */
    static List<BlockState> snapshot(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockState> states = new java.util.ArrayList<>();
        // betweenClosed visits a box in the same order each time, so two snapshots of one box can
        // be compared index by index.
        for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) states.add(level.getBlockState(pos));
        return states;
    }

    static long count(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        return snapshot(x0, y0, z0, x1, y1, z1).stream().filter(s -> s.is(block)).count();
    }

    @Test
    void craterIsCarvedOverTicksWithinTheBudgetThroughCacheDestroyAndHeat() {
        fill(3965, 52, -35, 4035, 63, 35, Blocks.STONE);
        ServerPlayer owner = join("Carver", 4100.5, 64, 0.5);
        PhysicsAtomicBombEntity bomb = drop(owner, new ItemStack(ModItems.HYDROGEN_BOMB.get()), 4000, 90, 0);
        NuclearBlast blast = blastNear(4000.5, 0.5);
        // A phase name is added only when it differs from the last one recorded, giving the order
        // of the phases.
        List<String> phases = new java.util.ArrayList<>(List.of(blast.phaseName()));
        List<BlockState> before = snapshot(3970, 52, -30, 4030, 66, 30);
        int maxChanges = 0, ticks = 0;
        // Capped at 400 ticks. Each tick counts changed cells, skipping cells that now hold
        // flowing fluid.
        while (!blast.finished() && ticks++ < 400) {
            server.tick();
            List<BlockState> after = snapshot(3970, 52, -30, 4030, 66, 30);
            int changes = 0;
            // Molten rock flowing on from the melted cells is the fluid's change, not the blast's.
            for (int i = 0; i < after.size(); i++) if (!after.get(i).equals(before.get(i)) && (after.get(i).getFluidState().isEmpty() || after.get(i).getFluidState().isSource())) changes++;
            maxChanges = Math.max(maxChanges, changes);
            before = after;
            if (!phases.getLast().equals(blast.phaseName())) phases.add(blast.phaseName());
        }
        assertEquals(List.of("cache", "destroy", "heat", "done"), phases);
        // The busiest tick changes exactly 16 cells, which is the modificationBudget from the
        // config.
        assertEquals(16, maxChanges);
        assertTrue(blast.removedBlocks() > 1000 && level.getBlockState(new BlockPos(4000, 62, 0)).isAir());
        assertTrue(count(3970, 52, -30, 4030, 66, 30, Blocks.BLACKSTONE) + count(3970, 52, -30, 4030, 66, 30, Blocks.BASALT) > 100);
        assertTrue(count(3970, 52, -30, 4030, 70, 30, Blocks.FIRE) > 10);
        // The melted cells (molten rock sources, whose flow spreads on from them) lie near the center only.
        BlockState melt = ModMoltenRock.BLOCK.get().defaultBlockState();
        // A 13 × 15 × 13 box around the centre. The whole box holds exactly as many molten sources
        // as this core, so none lie outside it.
        long near = snapshot(3994, 52, -6, 4006, 66, 6).stream().filter(melt::equals).count();
        assertTrue(near > 10);
        assertEquals(snapshot(3970, 52, -30, 4030, 66, 30).stream().filter(melt::equals).count(), near);
    }

    static long carve(double x, float radius) {
        // Starts a blast of the given radius centred at y 64.5, above the floor's top at y 63.
        NuclearBlastSavedData.detonate(level, new Vec3(x, 64.5, 0.5), radius, 0.0F, null);
        NuclearBlast blast = blastNear(x, 0.5);
        server.tick();
        // From radius 20 up, the blast must still be caching after its first tick with some rays
        // left to compute, which shows the inspection budget spread over ticks.
        assertTrue(radius < 20 || blast.phaseName().equals("cache") && blast.computedRays() < blast.rayCount(), "inspection budget");
        for (int i = 0; i < 400 && !blast.finished(); i++) server.tick();
        return blast.removedBlocks();
    }

    @Test
    void raysLoseEnergyWithDistanceAndResistanceAndStopAtUnbreakableBlocks() {
        // Four sites 100 blocks apart: plain stone, stone topped with three layers of obsidian,
        // plain stone for the radius-20 blast, and stone with a 5 × 5 bedrock plate at y 62.
        fill(6970, 50, -25, 7030, 63, 25, Blocks.STONE);
        fill(7070, 50, -25, 7130, 60, 25, Blocks.STONE);
        fill(7070, 61, -25, 7130, 63, 25, Blocks.OBSIDIAN);
        fill(7170, 50, -25, 7230, 63, 25, Blocks.STONE);
        fill(7270, 50, -25, 7330, 63, 25, Blocks.STONE);
        fill(7298, 62, -2, 7302, 62, 2, Blocks.BEDROCK);
        long stone = carve(7000.5, 10);
        assertTrue(carve(7100.5, 10) < stone * 0.7, "obsidian resists more than stone");
        assertTrue(carve(7200.5, 20) > stone * 4, "a wider blast loses less per block at the same distance");
        carve(7300.5, 10);
        // The 5 × 3 × 5 = 75 stone cells under the first centre must have lost at least one block.
        assertTrue(count(6998, 59, -2, 7002, 61, 2, Blocks.STONE) < 75);
        // Under the fourth centre all 25 bedrock cells remain, and all 75 stone cells beneath them
        // do too.
        assertEquals(25, count(7298, 62, -2, 7302, 62, 2, Blocks.BEDROCK));
        assertEquals(75, count(7298, 59, -2, 7302, 61, 2, Blocks.STONE));
    }

    @Test
    void hydrogenBlastLeavesARadiationZoneThatHurtsLivingThingsButNotT800AndIsSentToPlayers() {
        fill(4965, 56, -30, 5035, 63, 30, Blocks.STONE);
        ServerPlayer owner = join("Witness", 5150.5, 64, 0.5);
        drop(owner, new ItemStack(ModItems.HYDROGEN_BOMB.get()), 5000, 90, 0);
        // Zones whose centre lies within 3 blocks of (5000.5, 66, 0.5).
        var zones = HydrogenAftermathSavedData.get(level).zones().stream().filter(z -> z.center.distanceTo(new Vec3(5000.5, 66, 0.5)) < 3).toList();
        assertEquals(1, zones.size());
        assertEquals(124.0F, zones.getFirst().visualRadius);
        // The owner's client already knows of the one zone. It still counts one after the visitor
        // joins, so joining adds no copy.
        assertEquals(1, HydrogenAftermathClient.zoneCount());

        ServerPlayer visitor = join("Visitor", 5001.5, 64, 1.5);
        assertEquals(1, HydrogenAftermathClient.zoneCount());
        var brain = ModEntities.T800_BRAIN.get().create(level);
        brain.moveTo(5001.5, 64, 1.5);
        level.addFreshEntity(brain);
        ticks(41);
        // After 41 ticks inside the zone the visitor has lost some health but less than 2. The
        // T-800 brain stays at full health, and the owner 150 blocks away keeps all 20.
        assertTrue(visitor.getHealth() < 20.0F && visitor.getHealth() > 18.0F, "" + visitor.getHealth());
        assertTrue(brain.isAlive() && brain.getHealth() == brain.getMaxHealth());
        assertEquals(20.0F, owner.getHealth());

        TestHost.connect(owner);
        // Right after connecting, the owner's client reads zero intensity at the centre. After 100
        // ticks it reads more than zero there, while 200 blocks east, well past the 124-block
        // radius, it stays zero.
        assertEquals(0.0F, HydrogenAftermathClient.intensity(new Vec3(5000.5, 64, 0.5)));
        ticks(100);
        assertTrue(HydrogenAftermathClient.intensity(new Vec3(5000.5, 64, 0.5)) > 0.0F);
        assertEquals(0.0F, HydrogenAftermathClient.intensity(new Vec3(5200.5, 64, 0.5)));
    }

    @Test
    void moltenRockBucketPoursItsSourceBlock() {
        fill(5995, 60, -5, 6005, 63, 5, Blocks.STONE);
        ServerPlayer player = join("Pourer", 6000.5, 64, 0.5);
        // Looking straight down, so the bucket pours onto the block beneath the player.
        player.setXRot(90.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModMoltenRock.BUCKET.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        BlockPos poured = new BlockPos(6000, 64, 0);
        assertEquals(ModMoltenRock.BLOCK.get(), level.getBlockState(poured).getBlock());
        assertTrue(level.getFluidState(poured).isSource() && level.getFluidState(poured).is(ModMoltenRock.SOURCE.get()));
        // Pouring leaves an empty bucket in the hand.
        assertTrue(player.getMainHandItem().is(Items.BUCKET));

        // Every 40 ticks it spreads a block further over the flat stone, 2 levels lower each block: 6, 4, 2, then it stops.
        player.moveTo(6004.5, 64, 4.5);
        ticks(200);
        // Cells at Manhattan distance d from the source are checked along +x and along a bent path
        // west then north. Distances 1, 2 and 3 give 8 − 2d = 6, 4 and 2, and distance 4 gives 0.
        for (int d = 1; d <= 4; d++) {
            assertEquals(d < 4 ? 8 - 2 * d : 0, level.getFluidState(poured.offset(d, 0, 0)).getAmount());
            assertEquals(d < 4 ? 8 - 2 * d : 0, level.getFluidState(poured.offset(-1, 0, 1 - d)).getAmount());
        }
        assertFalse(level.getFluidState(poured.offset(1, 0, 0)).isSource());
        // Flowing cells are still the molten rock block, three blocks out.
        assertEquals(ModMoltenRock.BLOCK.get(), level.getBlockState(poured.offset(3, 0, 0)).getBlock());

        // A zombie standing in it burns and loses health.
        var zombie = net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
        // The zombie stands in the flowing cell one block east of the source.
        zombie.moveTo(6001.5, 64, 0.5);
        level.addFreshEntity(zombie);
        ticks(1);
        assertTrue(zombie.isOnFire() && zombie.getHealth() < zombie.getMaxHealth());

        // An empty bucket over a flowing cell stays empty; over the source it takes it, and the flow runs dry.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        player.moveTo(6002.5, 65, 0.5);
        // Above a flowing cell the empty bucket takes nothing. Above the source it takes the
        // molten rock and the cell becomes air.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertTrue(player.getMainHandItem().is(Items.BUCKET));
        player.moveTo(6000.5, 65, 0.5);
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertTrue(level.getBlockState(poured).isAir() && player.getMainHandItem().is(ModMoltenRock.BUCKET.get()));
        player.moveTo(6004.5, 64, 4.5);
        ticks(200);
        // 200 ticks after the source is gone, every cell along both paths is dry.
        for (int d = 1; d < 4; d++) assertTrue(level.getFluidState(poured.offset(d, 0, 0)).isEmpty() && level.getFluidState(poured.offset(-1, 0, 1 - d)).isEmpty());
    }
}
