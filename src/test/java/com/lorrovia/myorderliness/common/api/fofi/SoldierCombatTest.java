/*
 * Boots one shared test world in which Alice and Bob each lead their own team and Alice's team is
 * marked hostile to Bob. It then checks how soldiers that Alice or Bob command pick their targets.
 * The server, level and both players are static and set up once, so every test runs in the same
 * world. Each test places its soldiers in its own area of the map: the first near the origin, the
 * others around x or z of plus or minus 40. The tests advance the world by ticking the server and
 * then read each soldier's target or tactic.
 */
package com.lorrovia.myorderliness.common.api.fofi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.api.combat.SoldierCombatBrain.Tactic;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.register.ModEntities;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Friend or foe, targeting, friendly fire, alerts, gun combat and the combat brain's tactic; temporary hostility. */
class SoldierCombatTest {
    /**
     * JUnit fills this static field once for the whole class, and the world folder is created
     * inside it.
     */
    @TempDir
    static Path dir;
    /**
     * Set once in boot and read by every test.
     */
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer alice, bob;

    /** A storage block: a block entity that is a container, like a chest. */
    static class Crate extends BlockEntity implements net.minecraft.world.Container {
        final SimpleContainer items = new SimpleContainer(9);
        Crate(BlockPos pos) { super(null, pos, Blocks.STONE.defaultBlockState()); }
        @Override public int getContainerSize() { return items.getContainerSize(); }
        @Override public boolean isEmpty() { return items.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return items.getItem(slot); }
        @Override public ItemStack removeItem(int slot, int amount) { return items.removeItem(slot, amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return items.removeItemNoUpdate(slot); }
        @Override public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }
        /**
         * Any player counts as close enough to use the crate.
         */
        @Override public boolean stillValid(Player player) { return true; }
        @Override public void clearContent() { items.clearContent(); }
    }

    @BeforeAll
    static void boot() {
        // The players join at x 0.5 and 10.5, both at z 50.5, away from where the tests spawn
        // their soldiers.
        server = SoldierWorld.boot(dir, 60);
        level = server.overworld();
        alice = SoldierWorld.join(server, "Alice", 0.5, 50.5);
        bob = SoldierWorld.join(server, "Bob", 10.5, 50.5);
        // Both teams exist before Alice's hostility command names Bob's UUID. The tests rely on
        // Alice's and Bob's soldiers being enemies.
        command(bob, "/teamhelper create Blue");
        command(alice, "/teamhelper create Red");
        command(alice, "/teamhelper hostile " + bob.getUUID() + " confirm");
    }

    private static void command(ServerPlayer player, String line) {
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level, player, 0), line);
    }

    /**
     * The commander decides a soldier's side. A soldier spawned without this call has no side; the
     * first test uses one as such.
     */
    private static ArmyEntity soldier(Player commander, double x, double z) {
        ArmyEntity soldier = SoldierWorld.spawn(level, ModEntities.ARMY.get(), x, z);
        soldier.setCommander(commander);
        return soldier;
    }

    /**
     * The arrow damage type with the shooter as both the direct and the causing entity, so the
     * hurt soldier sees the shooting soldier as its attacker.
     */
    private static DamageSource arrowFrom(Entity shooter) {
        return level.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("arrow")), shooter, shooter);
    }

    @Test
    void friendOrFoeTargetingFriendlyFireAndAlerts() {
        // a2 stands 3 blocks from a1 and far stands 30 blocks away. b1, an enemy, is about 6.7
        // blocks from a1.
        ArmyEntity a1 = soldier(alice, 0.5, 0.5), a2 = soldier(alice, 3.5, 0.5), far = soldier(alice, 30.5, 0.5);
        ArmyEntity b1 = soldier(bob, 6.5, 3.5);
        var villager = SoldierWorld.spawn(level, SoldierWorld.VILLAGER, -3.5, 0.5);
        var raider = SoldierWorld.spawn(level, SoldierWorld.RAIDER, 30.5, 8.5);
        // Enemies include the hostile player, his soldier from either side, and a hostile mob.
        assertTrue(FOFISystem.isEnemy(a1, bob) && FOFISystem.isEnemy(a1, b1) && FOFISystem.isEnemy(b1, a1) && FOFISystem.isEnemy(a1, raider));
        assertFalse(FOFISystem.isEnemy(a1, alice) || FOFISystem.isEnemy(a1, a2) || FOFISystem.isEnemy(a1, villager) || FOFISystem.isEnemy(a1, a1));
        assertTrue(FOFISystem.isFriendly(a1, a2) && FOFISystem.isFriendly(a1, alice) && !FOFISystem.isFriendly(a1, b1));
        // Sides without teams are never hostile, and a soldier without commander is nobody's enemy.
        ArmyEntity free = SoldierWorld.spawn(level, ModEntities.ARMY.get(), -6.5, 0.5);
        assertFalse(FOFISystem.isEnemy(a1, free) || FOFISystem.isEnemyOf(null, b1));

        // A friendly soldier's projectile does nothing; an enemy's hurts, and the victim and allies near it turn on the shooter.
        assertFalse(a1.hurt(arrowFrom(a2), 5.0F));
        assertEquals(a1.getMaxHealth(), a1.getHealth());
        assertTrue(a1.hurt(arrowFrom(b1), 5.0F));
        assertTrue(a1.getHealth() < a1.getMaxHealth());
        assertSame(b1, a1.getTarget());
        // a2, 3 blocks from the victim, takes up the same target. far, 30 blocks away, is not
        // alerted.
        assertSame(b1, a2.getTarget());
        assertNull(far.getTarget(), "beyond the alert radius");

        // The soldier finds the hostile mob by itself and leaves the villager alone.
        SoldierWorld.tick(server, 20);
        assertSame(raider, far.getTarget());
        // No soldier within 40 blocks of a1 has taken the villager as its target.
        assertTrue(level.getEntitiesOfClass(ArmyEntity.class, a1.getBoundingBox().inflate(40)).stream().noneMatch(s -> s.getTarget() == villager));
    }

    @Test
    void gunCombatFiresReloadsAndTakesAmmoFromContainers() {
        // The gunner stands about 6.4 blocks from the crate in the horizontal plane and about 15
        // blocks from the raider.
        ArmyEntity gunner = soldier(alice, -40.5, -40.5);
        ItemStack gun = new ItemStack(com.atsuishio.superbwarfare.init.ModItems.M4.get());
        gunner.setItemSlot(EquipmentSlot.MAINHAND, gun);
        Crate crate = new Crate(new BlockPos(-45, 64, -45));
        crate.items.setItem(0, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.RIFLE_AMMO.get(), 64));
        // The shulker shells let the test check that the soldier takes only ammo from the crate.
        crate.items.setItem(1, new ItemStack(net.minecraft.world.item.Items.SHULKER_SHELL, 5));
        level.setBlockEntity(crate);
        var raider = SoldierWorld.spawn(level, SoldierWorld.RAIDER, -40.5, -25.5);
        List<DamageSource> deaths = new ArrayList<>();
        // Keeps the damage source of the raider's death, so the killer can be checked afterwards.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> { if (e.getEntity() == raider) deaths.add(e.getSource()); });
        int magazine = 0;
        // Ticks until the gun's magazine holds any rounds, for at most 200 ticks, and stops on the
        // first tick it is loaded.
        for (int i = 0; i < 200 && magazine == 0; i++) { server.tick(); magazine = GunData.from(gunner.getMainHandItem()).ammo.get(); }
        assertTrue(crate.items.getItem(0).getCount() < 64, "ammo taken from the crate");
        assertEquals(5, crate.items.getItem(1).getCount(), "a shell that is no ammo stays");
        assertEquals(30, magazine, "reloaded a full magazine from the backpack");
        SoldierWorld.tick(server, 100);
        int rounds = GunData.from(gunner.getMainHandItem()).ammo.get();
        // Counts every round left: the magazine plus all of the gunner's inventory. Added to what
        // the crate still holds, the total is below the 64 rounds the crate held at the start, so
        // some rounds were fired.
        for (int i = 0; i < gunner.getInventory().getContainerSize(); i++) rounds += gunner.getInventory().getItem(i).getCount();
        assertTrue(rounds + crate.items.getItem(0).getCount() < 64, "rounds were fired");
        assertFalse(raider.isAlive(), "shot dead");
        // The death was caused by projectile damage, and the gunner is credited as the attacker.
        assertTrue(deaths.getFirst().is(DamageTypeTags.IS_PROJECTILE) && deaths.getFirst().getEntity() == gunner, "by the gunner's fire");
    }

    @Test
    void combatBrainPicksItsTactic() {
        // hurt stands 30 blocks from the raider and far stands 31 blocks from it.
        ArmyEntity hurt = soldier(alice, 40.5, -40.5), far = soldier(alice, 40.5, 20.5);
        far.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.M4.get()));
        var raider = SoldierWorld.spawn(level, SoldierWorld.RAIDER, 40.5, -10.5);
        // hurt is set to a fifth of its maximum health.
        hurt.setHealth(hurt.getMaxHealth() * 0.2F);
        SoldierWorld.tick(server, 12);
        assertSame(raider, hurt.getTarget());
        assertEquals(Tactic.RETREAT, hurt.getCombatBrain().tactic(), "below retreatHealth");
        assertSame(raider, far.getTarget());
        assertEquals(Tactic.ADVANCE, far.getCombatBrain().tactic(), "31 blocks away with a gun whose engage distance is 24");
    }

    @Test
    void markedNeutralMobIsAnEnemyUntilTheMarkExpires() {
        // guard (Alice's soldier) and other (Bob's soldier) stand 8 blocks apart, with the
        // villager about 7.2 blocks from each.
        ArmyEntity guard = soldier(alice, -40.5, 40.5);
        ArmyEntity other = soldier(bob, -48.5, 40.5);
        var villager = SoldierWorld.spawn(level, SoldierWorld.VILLAGER, -44.5, 46.5);
        // Marking succeeds on the villager and fails on another player's soldier.
        assertTrue(TemporaryHostility.mark(alice, villager));
        assertFalse(TemporaryHostility.mark(alice, other), "only neutral mobs can be marked");
        SoldierWorld.tick(server, 20);
        assertSame(villager, guard.getTarget());
        assertFalse(FOFISystem.isEnemy(other, villager), "the mark counts for the marker's side only");
        // The tick count equals the mark's duration, cast to int. Afterwards the villager is no
        // longer an enemy and the guard drops it as a target.
        SoldierWorld.tick(server, (int) TemporaryHostility.DURATION);
        assertFalse(FOFISystem.isEnemy(guard, villager));
        assertTrue(guard.getTarget() != villager);
    }
}
