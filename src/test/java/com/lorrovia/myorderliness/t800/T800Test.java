/*
 * Exercises the robot's jobs on one dedicated server that is booted once for the class. These
 * cover container-and-crowbar deployment, the owner-only loadout menu, recovery, the damage model,
 * the Jade health line, targeting, recall, overdrive flames, gunfire, melee and wall breaking,
 * swimming, grappling, and a few rule helpers. Each test builds its own 81-block-wide stone floor
 * at a different x (0, 100, … 1300), so floors from different tests never overlap in the shared
 * world. The static player, deploy and tick helpers are also used by the dialogue and
 * self-destruct tests, which replace server and level before calling them.
 */
package com.lorrovia.myorderliness.t800;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.CombatRobitFlame;
import com.lorrovia.myorderliness.t800.ai.CombatRobitTactics;
import com.lorrovia.myorderliness.t800.ai.CombatRobitWaterNavigation;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.lorrovia.myorderliness.t800.gui.T800Menu;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.compat.jade.elements.WrenchHealthElement;

import snownee.jade.impl.WailaClientRegistration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The T800 jobs (X1-X12), driven as the game reaches them. */
class T800Test {
    @TempDir
    static Path dir;
    /**
     * Shared by every test here; other test classes in this package reassign these fields when
     * they boot their own servers.
     */
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        // Booted once, so entities, blocks and game rules carry over from test to test; this is
        // why the mobGriefing test restores its rule in a finally block.
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
    }

    /** A stone floor at y 63 around (x, z), and a player standing on it. */
    static ServerPlayer player(String name, int x, int z) {
        // Flag 3 updates neighbours and sends the change to clients; the square spans 40 blocks
        // each way from (x, z) at y 63.
        for (int dx = -40; dx <= 40; dx++) for (int dz = -40; dz <= 40; dz++) level.setBlock(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = TestHost.join(server, name);
        TeamOnboarding.choose(player, true, null);
        // The player stands 2 blocks east of (x, z), which leaves block (x, 64, z) free for the
        // container.
        player.moveTo(x + 2.5, 64, z + 0.5, 0, 0);
        return player;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /**
     * Clicks the top face of pos with the stack in the main hand, so using a container on the
     * floor block places it one block higher.
     */
    static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static ItemStack crowbar() {
        return new ItemStack(com.atsuishio.superbwarfare.init.ModItems.CROWBAR.get());
    }

    /** Places the creative-tab container at (x, 64, z) and opens it with a crowbar; returns the brain once deployed. */
    static T800BrainEntity deploy(ServerPlayer owner, int x, int z) {
        return deploy(owner, x, z, T800Container.create());
    }

    /**
     * One tick makes the vehicle appear, and DURATION + 1 more carries it past deployment; x1
     * shows it is ONLINE after one tick plus DURATION. getFirst throws if no vehicle is within 1
     * block.
     */
    static T800BrainEntity deploy(ServerPlayer owner, int x, int z, ItemStack container) {
        BlockPos pos = new BlockPos(x, 64, z);
        use(owner, container, pos.below());
        use(owner, crowbar(), pos);
        tick(1);
        T800VehicleEntity vehicle = level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(1)).getFirst();
        tick(CombatRobitController.DURATION + 1);
        return vehicle.brain();
    }

    @Test
    void x1DeployFromContainerWithCrowbar() {
        CreativeModeTab tab = ModItems.MAIN_TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, server.registryAccess()));
        // The creative tab must offer a stack with the same item and components as
        // T800Container.create().
        assertTrue(tab.getDisplayItems().stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, T800Container.create())));

        ServerPlayer owner = player("x1", 0, 0);
        BlockPos pos = new BlockPos(0, 64, 0);
        use(owner, T800Container.create(), pos.below());
        // The placed block must be a container block entity that holds the T800 entity type.
        assertTrue(level.getBlockEntity(pos) instanceof ContainerBlockEntity be && be.entityType == com.lorrovia.myorderliness.common.register.ModEntities.T800.get());
        // An empty hand and handgun ammo must both fail to open it: after a tick there is still no
        // vehicle within 2 blocks.
        use(owner, ItemStack.EMPTY, pos);
        use(owner, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.HANDGUN_AMMO.get()), pos);
        tick(1);
        assertTrue(level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(2)).isEmpty());

        // The crowbar opens it at once: the block is air and the vehicle exists before any tick.
        use(owner, crowbar(), pos);
        assertTrue(level.getBlockState(pos).isAir());
        List<T800VehicleEntity> vehicles = level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(2));
        assertEquals(owner.getUUID(), vehicles.getFirst().ownerUUID());
        // The brain appears after one tick and starts in DEPLOYING.
        tick(1);
        T800BrainEntity brain = vehicles.getFirst().brain();
        assertEquals(owner.getUUID(), brain.getOwnerUUID());
        assertEquals(CombatRobitController.DEPLOYING, brain.t800$phase());
        tick(CombatRobitController.DURATION);
        assertEquals(CombatRobitController.ONLINE, brain.t800$phase());
        assertTrue(brain.getFollowing());
        // The owner moves 10 blocks further east. Squared distance must fall below a quarter
        // within 40 ticks, which means the real distance must halve; for example, 100 must drop
        // below 25, or 10 blocks to under 5.
        owner.moveTo(12.5, 64, 0.5, 0, 0);
        double before = brain.distanceToSqr(owner);
        tick(40);
        assertTrue(brain.distanceToSqr(owner) < before / 4, () -> "brain at " + brain.position());
    }

    @Test
    void x2LoadoutMenuForTheOwnerOnly() {
        // Calling player twice at the same spot rebuilds the same floor, so both players stand at
        // (102.5, 0.5).
        ServerPlayer owner = player("x2", 100, 0), stranger = player("x2s", 100, 0);
        T800BrainEntity brain = deploy(owner, 100, 0);
        assertEquals(InteractionResult.FAIL, stranger.gameMode.interactOn(brain, InteractionHand.MAIN_HAND));
        assertFalse(stranger.containerMenu instanceof T800Menu);

        // The hand is emptied first: x3 shows that a crowbar in hand starts retraction instead of
        // opening the menu.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.gameMode.interactOn(brain, InteractionHand.MAIN_HAND);
        T800Menu menu = assertInstanceOf(T800Menu.class, owner.containerMenu);
        ItemStack gun = new ItemStack(com.atsuishio.superbwarfare.init.ModItems.M4.get());
        ItemStack ammo = new ItemStack(com.atsuishio.superbwarfare.init.ModItems.HANDGUN_AMMO.get(), 32);
        assertFalse(menu.getSlot(0).mayPlace(ammo));
        assertTrue(menu.getSlot(1).mayPlace(gun));
        owner.getInventory().setItem(9, ammo);
        owner.getInventory().setItem(10, gun);
        // Menu slots 29 and 30 hold player inventory slots 9 and 10. The results show all 32
        // rounds reaching loadout slot 2 and the M4 becoming gun 0.
        menu.quickMoveStack(owner, 29);
        menu.quickMoveStack(owner, 30);
        assertEquals(32, brain.t800$loadout().items.getStackInSlot(2).getCount());
        assertSame(com.atsuishio.superbwarfare.init.ModItems.M4.get(), brain.t800$loadout().gun(0).getItem());
        assertEquals(27, brain.t800$loadout().ammunition.getSlots());
        // After one tick the robot carries gun 0 in its offhand.
        tick(1);
        assertSame(com.atsuishio.superbwarfare.init.ModItems.M4.get(), brain.getOffhandItem().getItem());

        // Buttons 0 to 2 are accepted and button 3 is refused; together the three presses leave
        // following off, self-destruct on and speech off, where following was on after deployment.
        assertTrue(menu.clickMenuButton(owner, 0));
        assertTrue(menu.clickMenuButton(owner, 1));
        assertTrue(menu.clickMenuButton(owner, 2));
        assertFalse(menu.clickMenuButton(owner, 3));
        assertFalse(brain.getFollowing());
        assertTrue(brain.selfDestruct());
        assertFalse(brain.speechEnabled());
    }

    @Test
    void x3RecoverWithCrowbarKeepsState() {
        ServerPlayer owner = player("x3", 200, 0);
        T800BrainEntity brain = deploy(owner, 200, 0);
        // A gun and self-destruct are set first, so the redeployed robot can be checked for both.
        brain.t800$loadout().items.setStackInSlot(1, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.M4.get()));
        brain.selfDestruct(true);
        owner.setItemInHand(InteractionHand.MAIN_HAND, crowbar());
        owner.gameMode.interactOn(brain, InteractionHand.MAIN_HAND);
        assertEquals(CombatRobitController.RETRACTING, brain.t800$phase());
        // Retraction takes DURATION ticks; after the extra tick the brain is removed and a
        // container item lies within 3 blocks.
        tick(CombatRobitController.DURATION + 1);
        assertTrue(brain.isRemoved());
        ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(200, 64, 0)).inflate(3)).getFirst();
        ItemStack container = drop.getItem();
        assertSame(com.atsuishio.superbwarfare.init.ModBlocks.CONTAINER.get().asItem(), container.getItem());

        // The dropped stack is redeployed 5 blocks away, still on the x3 floor; owner,
        // self-destruct and gun 1 must all survive the round trip.
        T800BrainEntity again = deploy(owner, 205, 0, container);
        assertEquals(CombatRobitController.ONLINE, again.t800$phase());
        assertTrue(again.selfDestruct());
        assertSame(com.atsuishio.superbwarfare.init.ModItems.M4.get(), again.t800$loadout().gun(1).getItem());
        assertEquals(owner.getUUID(), again.getOwnerUUID());
    }

    @Test
    void x11DamageModel() {
        ServerPlayer owner = player("x11", 300, 0), stranger = player("x11s", 300, 0);
        T800BrainEntity brain = deploy(owner, 300, 0);
        T800VehicleEntity vehicle = (T800VehicleEntity) level.getEntity(brain.vehicleId);
        // Fall and drowning damage are refused outright, and health stays at 100.
        assertFalse(brain.hurt(level.damageSources().fall(), 50));
        assertFalse(brain.hurt(level.damageSources().drown(), 50));
        assertEquals(100, brain.getHealth());
        stranger.moveTo(302, 64, 0);
        brain.setDeltaMovement(Vec3.ZERO);
        // The hit lands on the vehicle, yet the brain's health drops, by 36 / 30 = 1.2.
        assertTrue(vehicle.hurt(level.damageSources().mobAttack(stranger), 60));
        // armour 40 takes 60 to 36 (vanilla formula), then / 30
        assertEquals(100 - 1.2F, brain.getHealth(), 1e-4);
        assertEquals(Vec3.ZERO, brain.getDeltaMovement());
        // An explosion caused by the same player is refused, and health is unchanged.
        assertFalse(vehicle.hurt(level.damageSources().explosion(stranger, stranger), 60));
        assertEquals(100 - 1.2F, brain.getHealth(), 1e-4);
    }

    @Test
    void x12JadeShowsHealthOnA3000Scale() {
        ServerPlayer owner = player("x12", 400, 0), stranger = player("x12s", 400, 0);
        T800BrainEntity brain = deploy(owner, 400, 0);
        // The owner gets a client connection; the tick lets the client's copy of the brain appear.
        TestHost.connect(owner);
        tick(1);
        // The owner's client sees its copy of the brain; a hit on the server shows in the copy's Jade line.
        T800BrainEntity seen = (T800BrainEntity) net.minecraft.client.Minecraft.getInstance().level.getEntity(brain.getId());
        stranger.moveTo(402, 64, 0);
        // The same 60-point hit as in x11 leaves the server brain at 98.8 health.
        assertTrue(level.getEntity(brain.vehicleId).hurt(level.damageSources().mobAttack(stranger), 60));
        tick(1);
        var lines = WailaClientRegistration.instance().entityTooltip(seen);
        WrenchHealthElement health = assertInstanceOf(WrenchHealthElement.class, lines.getFirst());
        // The Jade scale is health times 30: a maximum of 100 becomes 3000, and 98.8 becomes 2964.
        assertEquals(3000, health.getMaxHealth());
        assertEquals((100 - 1.2F) * 30, health.getHealth(), 1e-2);
        // A player gets no tooltip lines from this provider.
        assertTrue(WailaClientRegistration.instance().entityTooltip(owner).isEmpty());
    }

    static Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(x, 64, z, 0, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void x7OwnerDirectsTargets() {
        ServerPlayer owner = player("x7", 500, 0);
        T800BrainEntity brain = deploy(owner, 500, 0);
        // The near zombie is about 10 blocks south of the robot, and the far one about 16 blocks
        // north.
        Zombie near = zombie(500.5, 10.5), far = zombie(500.5, -16.5);
        tick(2);
        assertSame(near, brain.getTarget());
        // Attacking the far zombie makes it the owner's priority target, overriding the nearer
        // one.
        owner.attack(far);
        tick(2);
        assertSame(far, brain.getTarget());
        assertSame(far, brain.t800$ownerControl().priorityTarget());
        // Being hurt by the near zombie moves the target back to it.
        owner.hurt(level.damageSources().mobAttack(near), 1);
        tick(2);
        assertSame(near, brain.getTarget());
    }

    @Test
    void x6RecallsBeyond30UntilWithin8() {
        ServerPlayer owner = player("x6", 600, 0);
        T800BrainEntity brain = deploy(owner, 600, 0);
        // The owner moves 35 blocks away; beyond 30, recall starts within one tick.
        owner.moveTo(600.5, 64, 35.5, 0, 0);
        tick(1);
        assertTrue(brain.t800$ownerControl().recalling());
        int ticks = 0;
        while (brain.t800$ownerControl().recalling() && ticks++ < 300) tick(1);
        assertFalse(brain.t800$ownerControl().recalling());
        // Recall ends within 8 blocks: 64 squared, plus 4 as slack.
        assertTrue(brain.distanceToSqr(owner) <= 8 * 8 + 4, () -> "" + brain.position());
        tick(40);
        // 40 ticks of following later, the robot is within 3 blocks (9 squared).
        assertTrue(brain.distanceToSqr(owner) < 9, () -> "" + brain.position());

        // The owner logs back in to the nether: recalled (target dropped), but nothing carries it across, so it waits in place.
        ServerPlayer away = relog(owner, server.getLevel(net.minecraft.world.level.Level.NETHER));
        // The zombie is about 5 blocks from the robot, yet it must not become a target while the
        // recall lasts.
        Zombie zombie = zombie(600.5, 40.5);
        tick(1);
        assertTrue(brain.t800$ownerControl().recalling());
        Vec3 at = brain.position();
        tick(40);
        assertTrue(brain.t800$ownerControl().recalling());
        assertNull(brain.getTarget());
        assertTrue(brain.position().distanceToSqr(at) < 1, () -> "" + brain.position());
        // Logging back into the overworld at the same spot ends the recall within one tick.
        relog(away, level).moveTo(600.5, 64, 35.5, 0, 0);
        tick(1);
        assertFalse(brain.t800$ownerControl().recalling());
        zombie.discard();
    }

    /**
     * The old player object is removed from the list and a new one is built for the same profile,
     * so callers must use the returned player from then on.
     */
    static ServerPlayer relog(ServerPlayer player, ServerLevel to) {
        server.getPlayerList().remove(player);
        ServerPlayer back = new ServerPlayer(server, to, player.getGameProfile(), net.minecraft.server.level.ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(back);
        back.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
        return back;
    }

    @Test
    void x5OverdriveFlamesBelowHalfHealth() {
        ServerPlayer owner = player("x5", 700, 0);
        T800BrainEntity brain = deploy(owner, 700, 0);
        brain.t800$loadout().items.setStackInSlot(1, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.M4.get()));
        List<DamageSource> burns = new ArrayList<>();
        // Records the source of every incoming damage event on any zombie.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> { if (e.getEntity() instanceof Zombie) burns.add(e.getSource()); });
        // At 60 health overdrive is off and the gun stays in hand; at 50, exactly half, overdrive
        // is on and the main hand is empty.
        brain.setHealth(60);
        tick(1);
        assertFalse(brain.t800$overdrive());
        assertFalse(brain.getMainHandItem().isEmpty());
        brain.setHealth(50);
        tick(1);
        assertTrue(brain.t800$overdrive());
        assertTrue(brain.getMainHandItem().isEmpty());
        Zombie zombie = zombie(705.5, 0.5);
        // Waits up to 80 ticks for the first hit on the zombie standing 5 blocks east.
        for (int i = 0; i < 80 && burns.isEmpty(); i++) tick(1);
        assertTrue(brain.t800$flaming());
        // The hit must be flame damage dealt by the robot, and must leave the zombie below its 20
        // health and burning.
        assertTrue(burns.getFirst().is(CombatRobitFlame.DAMAGE));
        assertSame(brain, burns.getFirst().getEntity());
        assertTrue(zombie.getHealth() < 20 && zombie.getRemainingFireTicks() > 0);
    }

    static ItemStack loadedGun() {
        ItemStack gun = new ItemStack(com.atsuishio.superbwarfare.init.ModItems.M4.get());
        GunData data = GunData.from(gun);
        data.ammo.set(30);
        data.save();
        return gun;
    }

    @Test
    void x4ArmsTrackTheirOwnTargetsAndFire() {
        ServerPlayer owner = player("x4", 800, 0);
        T800BrainEntity brain = deploy(owner, 800, 0);
        // The owner stands behind the robot, on the side away from the zombies.
        owner.moveTo(800.5, 64, -3.5, 0, 0);
        ItemStack left = loadedGun(), right = loadedGun();
        brain.t800$loadout().items.setStackInSlot(0, left);
        brain.t800$loadout().items.setStackInSlot(1, right);
        // Both zombies are about 10 blocks east, roughly 6 blocks apart, so each arm can take one.
        Zombie a = zombie(810.5, 3.5), b = zombie(810.5, -2.5);
        a.setYRot(90);
        b.setYRot(90);
        List<DamageSource> deaths = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> { if (e.getEntity() == a || e.getEntity() == b) deaths.add(e.getSource()); });
        // An M4 fires 800 rounds a minute (1.5 ticks a shot): its 30 rounds, with no rifle ammo to reload from,
        // last about 45 ticks of fire, after which the robot leaves gunfire. Watch within the magazine.
        for (int i = 0; i < 40 && (brain.t800$shot(0) < 0 || brain.t800$shot(1) < 0); i++) tick(1);
        assertNotNull(brain.getTarget());
        // The two hand targets must be the two zombies, one each, in either order.
        assertEquals(java.util.Set.of(a, b), java.util.Set.of(brain.t800$brain().handTarget(0), brain.t800$brain().handTarget(1)));
        // A value of -1 means nothing happened yet, matching the -1 the mobGriefing case expects
        // for a kick that never came; so both arms must have fired.
        assertTrue(brain.t800$shot(0) >= 0 && brain.t800$shot(1) >= 0);
        // Each 6-damage round that hits counts: both zombies fall to the robot's gunfire.
        for (int i = 0; i < 40 && (a.isAlive() || b.isAlive()); i++) tick(1);
        assertEquals(2, deaths.size());
        // Every death must come from projectile damage with the robot as the attacker.
        assertTrue(deaths.stream().allMatch(d -> d.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE) && d.getEntity() == brain));
        // Each gun must have spent some rounds but not all 30.
        assertTrue(GunData.from(left).ammo.get() < 30 && GunData.from(right).ammo.get() < 30);
        assertTrue(GunData.from(left).ammo.get() > 0 && GunData.from(right).ammo.get() > 0);
    }

    @Test
    void x4PursuitPunchesAndKicksThroughCoverOnlyWithMobGriefing() {
        ServerPlayer owner = player("x4p", 900, 0);
        T800BrainEntity brain = deploy(owner, 900, 0);
        // A zombie 2 blocks east must be punched to death within 40 ticks.
        Zombie close = zombie(902.5, 0.5);
        for (int i = 0; i < 40 && close.isAlive(); i++) tick(1);
        assertTrue(brain.t800$punched() >= 0);
        assertFalse(close.isAlive());

        // This is the wall block facing the robot on the bunker's near side.
        BlockPos wall = new BlockPos(900, 64, 7);
        Zombie hidden = bunker(900, 8);
        // The owner being hurt by the hidden zombie is what sends the robot after it.
        owner.hurt(level.damageSources().mobAttack(hidden), 1);
        for (int i = 0; i < 200 && !level.getBlockState(wall).isAir(); i++) tick(1);
        assertTrue(brain.t800$kicked() >= 0);
        // Both blocks of the two-high wall at z 7 must be broken by the kick.
        assertTrue(level.getBlockState(wall).isAir() && level.getBlockState(wall.above()).isAir());

        // The world is shared by all tests, so the rule is set back to true in finally even if an
        // assertion fails.
        level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(false, server);
        try {
            ServerPlayer other = player("x4q", 1000, 0);
            T800BrainEntity second = deploy(other, 1000, 0);
            Zombie sheltered = bunker(1000, 8);
            other.hurt(level.damageSources().mobAttack(sheltered), 1);
            // Records the largest sideways drift once the robot is past z 6, beside the wall. It
            // must reach 1 block while the wall stays intact and no kick is recorded.
            double x = second.getX(), side = 0;
            for (int i = 0; i < 200 && side < 1; i++) {
                tick(1);
                if (second.getZ() > 6) side = Math.max(side, Math.abs(second.getX() - x));
            }
            assertTrue(side >= 1, () -> "" + second.position());
            assertFalse(level.getBlockState(new BlockPos(1000, 64, 7)).isAir());
            assertEquals(-1, second.t800$kicked());
        } finally {
            level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(true, server);
        }
    }

    /** A zombie walled in and roofed over at (x, 64, z). */
    static Zombie bunker(int x, int z) {
        // A 3×3 roof at y 66 and walls at y 64–65 on the eight outer columns, with the centre
        // column left open for the zombie.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            level.setBlock(new BlockPos(x + dx, 66, z + dz), Blocks.STONE.defaultBlockState(), 3);
            if (dx != 0 || dz != 0) for (int y = 64; y <= 65; y++) level.setBlock(new BlockPos(x + dx, y, z + dz), Blocks.STONE.defaultBlockState(), 3);
        }
        return zombie(x + 0.5, z + 0.5);
    }

    @Test
    void x8SwimsInWater() {
        ServerPlayer owner = player("x8", 1100, 0);
        T800BrainEntity brain = deploy(owner, 1100, 0);
        var landNavigation = brain.getNavigation();
        // The pool spans x 1105–1110, z −3 to 3 and y 60–63, replacing part of the stone floor.
        for (int x = 1105; x <= 1110; x++) for (int z = -3; z <= 3; z++) for (int y = 60; y <= 63; y++)
            level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 3);
        brain.moveTo(1107.5, 61, 0.5, 0, 0);
        tick(1);
        assertTrue(brain.t800$swimming());
        assertInstanceOf(CombatRobitWaterNavigation.class, brain.getNavigation());
        // In water the hitbox shrinks to 0.85 high and water navigation takes over; back on land
        // after 10 ticks it returns to 3.0 high.
        assertEquals(0.85F, brain.getBbHeight());
        brain.moveTo(1101.5, 64, 0.5, 0, 0);
        tick(10);
        assertFalse(brain.t800$swimming());
        assertSame(landNavigation, brain.getNavigation());
        assertEquals(3.0F, brain.getBbHeight());
    }

    @Test
    void x6GrappleClimbsALedge() {
        ServerPlayer owner = player("x6g", 1200, 0);
        T800BrainEntity brain = deploy(owner, 1200, 0);
        // The stone block spans x 1205–1215 and y 64–69, so its top surface is y 70, where the
        // owner stands 3 blocks in from the west face.
        for (int x = 1205; x <= 1215; x++) for (int z = -6; z <= 6; z++) for (int y = 64; y <= 69; y++)
            level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        owner.moveTo(1208.5, 70, 0.5, 0, 0);
        // Runs until the robot is standing on top (y at least 69.9) past the edge (x at least
        // 1205.4), or until 300 ticks pass.
        for (int i = 0; i < 300 && (brain.getY() < 69.9 || brain.getX() < 1205.4); i++) tick(1);
        assertTrue(brain.t800$grapple().launches() > 0);
        assertTrue(brain.getY() >= 69.9 && brain.getX() >= 1205.4, () -> "" + brain.position());
    }

    @Test
    void rulesTransitionsEnergyAndArmArc() {
        ServerPlayer owner = player("rules", 1300, 0);
        BlockPos pos = new BlockPos(1300, 64, 0);
        // Deployment is done by hand with only 2 ticks, so the robot can be tested while it is
        // still deploying.
        use(owner, T800Container.create(), pos.below());
        use(owner, crowbar(), pos);
        tick(2);
        T800VehicleEntity vehicle = level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(1)).getFirst();
        T800BrainEntity brain = vehicle.brain();
        owner.setItemInHand(InteractionHand.MAIN_HAND, crowbar());
        // A crowbar used mid-deployment does not start retraction, and start returns false while
        // deployment is already under way.
        owner.gameMode.interactOn(brain, InteractionHand.MAIN_HAND);
        assertEquals(CombatRobitController.DEPLOYING, brain.t800$phase());
        assertFalse(CombatRobitController.start(brain));
        tick(CombatRobitController.DURATION);
        assertEquals(CombatRobitController.ONLINE, brain.t800$phase());
        assertFalse(vehicle.isRemoved());

        var energy = brain.getEnergyContainer();
        // Energy follows health: 25 health gives 750,000, which is 30,000 per point, and 0 health
        // empties it.
        brain.setHealth(25);
        assertEquals(750_000L, energy.getEnergy());
        brain.setHealth(0);
        assertTrue(energy.isEmpty());

        // 170 and -170 lie 20 degrees apart across the ±180 wrap and pass; 0 against 100 fails, as
        // does 0 against 0 with a third argument of -60.
        assertTrue(CombatRobitTactics.withinArmArc(170, -170, 0));
        assertFalse(CombatRobitTactics.withinArmArc(0, 100, 0));
        assertFalse(CombatRobitTactics.withinArmArc(0, 0, -60));
    }
}
