/*
 * Writes soldier and rank configs into the temporary game directory before the server boots, so
 * the server reads them at start. Army inventory is set to 20, recruit inventory to 3,
 * killsPerRank to 2, and the corporal health multiplier to 1.5. All tests share that server and
 * level. Each test puts its own named players and soldiers at separate coordinates. The checks
 * look at attributes, menus opened through interactOn, the client screen, saved NBT, dropped
 * items, and the chat each player received, read through SoldierWorld.heard, SoldierWorld.english
 * and lines.
 */
package com.lorrovia.myorderliness.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.RecruitEntity;
import com.lorrovia.myorderliness.common.client.menu.SoldierMenu;
import com.lorrovia.myorderliness.common.client.screen.SoldierScreen;
import com.lorrovia.myorderliness.common.client.screen.team.ScreenReader;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A soldier's stats and name, its inventory menu, ranks and speech, from the configs the server read. */
class AbstractSoldierTest {
    @TempDir
    static Path dir;
    /**
     * Shared by all tests; set once in boot.
     */
    static MinecraftServer server;
    static ServerLevel level;
    /**
     * Test-only armour items, registered after boot so the menu's slot rules can be checked with
     * them.
     */
    static Item helmet, chestplate;

    @BeforeAll
    static void boot() throws Exception {
        // The config files must exist before SoldierWorld.boot, or the server starts without them.
        Path config = Files.createDirectories(dir.resolve("config/soldiers"));
        Files.writeString(config.resolve("army.toml"), "[army]\ninventorySize = 20\n");
        Files.writeString(config.resolve("recruit.toml"), "[recruit]\ninventorySize = 3\n");
        Files.writeString(Files.createDirectories(dir.resolve("config/myorderliness")).resolve("ranks.toml"),
                "[ranks]\nkillsPerRank = 2\n[ranks.corporal]\nhealthMultiplier = 1.5\n");
        server = SoldierWorld.boot(dir, 40, Dist.CLIENT);
        level = server.overworld();
        // Registered directly into the built-in item registry under a test namespace.
        helmet = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("test", "helmet"), new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties()));
        chestplate = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("test", "chestplate"), new ArmorItem(ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    }

    /**
     * Spawns an army soldier at ground level for the given x and z and sets the given player as
     * its commander.
     */
    private static ArmyEntity army(ServerPlayer commander, double x, double z) {
        ArmyEntity soldier = SoldierWorld.spawn(level, ModEntities.ARMY.get(), x, z);
        soldier.setCommander(commander);
        return soldier;
    }

    @Test
    void statsAndNameplate() {
        ServerPlayer owner = SoldierWorld.join(server, "Statler", -30.5, -30.5);
        ArmyEntity army = army(owner, -28.5, -30.5);
        RecruitEntity recruit = SoldierWorld.spawn(level, ModEntities.RECRUIT.get(), -26.5, -30.5);
        // With no kills the soldier is still a private, so health and attributes are its base
        // values.
        assertEquals(38.0, army.getMaxHealth());
        assertEquals(38.0, army.getHealth());
        assertEquals(0.46, army.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(4.0, army.getAttributeValue(Attributes.ARMOR));
        assertEquals(45.0, army.getAttributeValue(Attributes.FOLLOW_RANGE));
        assertEquals(20.0, recruit.getMaxHealth());
        // The configured size enlarges the backpack but never shrinks it below the type's own size.
        assertEquals(20, army.getInventory().getContainerSize());
        // army.toml asks for 20 slots and gets them; recruit.toml asks for 3, and the recruit
        // keeps 9.
        assertEquals(9, recruit.getInventory().getContainerSize());

        String armyName = SoldierWorld.english(army.getCustomName());
        // Army names carry both a rank tag and a branch tag; the recruit's name below has a single
        // tag followed by a space.
        assertTrue(armyName.matches("\\[Pvt]\\[Army]Soldier \\d+"), armyName);
        String recruitName = SoldierWorld.english(recruit.getCustomName());
        assertTrue(recruitName.matches("\\[Recruit] Soldier \\d+"), recruitName);
        assertTrue(army.isCustomNameVisible());
        // The argument is a squared distance, here 100 blocks, and the soldier still stays.
        assertFalse(army.removeWhenFarAway(10_000.0));
    }

    @Test
    void inventoryMenuBothSidesGearSavedAndDropped() {
        ServerPlayer owner = SoldierWorld.join(server, "Quartermaster", 30.5, 30.5);
        ServerPlayer stranger = SoldierWorld.join(server, "Stranger", 30.5, 32.5);
        ArmyEntity soldier = army(owner, 32.5, 30.5);
        // The owner becomes the in-process client, so the soldier screen opens there.
        TestHost.connect(owner);
        // The chunk map gives the client a copy of the soldier under the same id.
        SoldierWorld.tick(server, 1);
        var clientCopy = Minecraft.getInstance().level.getEntity(soldier.getId());

        // The stranger is refused with a chat line and gets no soldier menu.
        stranger.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        assertTrue(SoldierWorld.heard(stranger, "Not your soldier"));
        assertFalse(stranger.containerMenu instanceof SoldierMenu);

        owner.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        // The server menu holds the server soldier, while the client screen below holds the client
        // copy found under the same id.
        SoldierMenu menu = assertInstanceOf(SoldierMenu.class, owner.containerMenu);
        assertSame(soldier, menu.getSoldier());
        SoldierScreen screen = assertInstanceOf(SoldierScreen.class, Minecraft.getInstance().screen);
        assertSame(clientCopy, screen.getMenu().getSoldier());
        assertTrue(soldier.isGuiOpen());

        // Armour fits only its own slot; shift-clicks route as the menu's rules say.
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(chestplate)));
        // Slot 1 is the chest slot, which accepts the chestplate that slot 0 refused.
        assertTrue(menu.getSlot(1).mayPlace(new ItemStack(chestplate)));
        var inv = owner.getInventory();
        inv.setItem(9, new ItemStack(chestplate));
        inv.setItem(10, new ItemStack(ModItems.WHISTLE.get()));
        inv.setItem(11, new ItemStack(ModItems.RECRUIT_TAG.get()));
        inv.setItem(12, new ItemStack(ModItems.ARMY_TAG.get()));
        inv.setItem(0, new ItemStack(helmet));
        inv.setItem(13, new ItemStack(helmet));
        // Order matters: the first helmet moved takes the head slot, so the second one falls
        // through to the backpack.
        for (int slot : new int[] {4, 5, 6, 7, 31, 8}) menu.quickMoveStack(owner, slot);
        assertSame(chestplate, soldier.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertSame(helmet, soldier.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertSame(ModItems.WHISTLE.get(), soldier.getMainHandItem().getItem());
        assertSame(ModItems.RECRUIT_TAG.get(), soldier.getOffhandItem().getItem());
        // The army tag fits no equipment slot and lands in backpack slot 0.
        assertSame(ModItems.ARMY_TAG.get(), soldier.getInventory().getItem(0).getItem());
        // The second helmet finds its slot taken and no room on the soldier but the backpack.
        assertSame(helmet, soldier.getInventory().getItem(1).getItem());
        // Moving menu slot 42 back empties backpack slot 0. It returns the tag to player slot 9,
        // which the chestplate left free.
        menu.quickMoveStack(owner, 42);
        assertTrue(soldier.getInventory().getItem(0).isEmpty());
        assertSame(ModItems.ARMY_TAG.get(), inv.getItem(9).getItem());

        // Saved and loaded as the chunk keeps it.
        CompoundTag saved = soldier.saveWithoutId(new CompoundTag());
        ArmyEntity loaded = ModEntities.ARMY.get().create(level);
        // A new entity loaded from the saved tag must rebuild gear, backpack, commander and name.
        loaded.load(saved);
        assertSame(chestplate, loaded.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertSame(ModItems.WHISTLE.get(), loaded.getMainHandItem().getItem());
        assertSame(helmet, loaded.getInventory().getItem(1).getItem());
        assertEquals(owner.getUUID(), loaded.getCommanderUuid());
        assertEquals(soldier.getCustomName().getString(), loaded.getCustomName().getString());

        // The menu is closed before the soldier dies.
        owner.closeContainer();
        soldier.hurt(level.damageSources().generic(), 1000.0F);
        // Ticks the server so the death can finish and the entity be removed before drops are
        // counted.
        SoldierWorld.tick(server, 25);
        assertTrue(soldier.isRemoved());
        List<Item> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(soldier.blockPosition()).inflate(2)).stream().map(e -> e.getItem().getItem()).toList();
        assertTrue(dropped.containsAll(List.of(chestplate, helmet, ModItems.WHISTLE.get(), ModItems.RECRUIT_TAG.get())), dropped.toString());
        // Both helmets drop, the worn one and the one in the backpack. The army tag was moved out
        // earlier, so it is not expected.
        assertEquals(2, dropped.stream().filter(i -> i == helmet).count());
    }

    @Test
    void eachCommanderSeesTheirOwnNameOnTheirHatchedSoldiersScreen() {
        for (String name : List.of("Ann", "Ben")) {
            ServerPlayer player = SoldierWorld.join(server, name, 30.5, -30.5);
            TestHost.connect(player);
            // Ann and Ben hatch on different floor blocks, so the search below finds each player's
            // own soldier.
            BlockPos floor = new BlockPos(name.equals("Ann") ? 32 : 28, 63, -30);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARMY_SPAWN_EGG.get()));
            // The hit point is the centre of the floor block's top face.
            player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            ArmyEntity soldier = level.getEntitiesOfClass(ArmyEntity.class, new AABB(floor.above()).inflate(1)).getFirst();
            // One tick lets the client receive the new soldier before interaction opens its
            // screen.
            SoldierWorld.tick(server, 1);
            player.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
            assertInstanceOf(SoldierScreen.class, Minecraft.getInstance().screen);
            // Each commander's screen must show that commander's own name.
            assertTrue(ScreenReader.read().shows("Commander: " + name), name);
            player.closeContainer();
        }
    }

    @Test
    void killsPromoteWithConfiguredBonusesAndTellPlayersNear() {
        ServerPlayer owner = SoldierWorld.join(server, "General", 0.5, 0.5);
        // The far player stands 88 blocks from the soldier.
        ServerPlayer far = SoldierWorld.join(server, "Faraway", 90.5, 0.5);
        far.setNoGravity(true);
        ArmyEntity soldier = army(owner, 2.5, 0.5);
        for (int i = 0; i < 2; i++) {
            var raider = SoldierWorld.spawn(level, SoldierWorld.RAIDER, 4.5, 0.5 + i);
            assertEquals(AbstractSoldier.SoldierRank.PRIVATE, soldier.getSoldierRank());
            // Two monster kills reach killsPerRank 2. The rank is checked before each kill, so the
            // promotion must come on the second.
            raider.hurt(level.damageSources().mobAttack(soldier), 1000.0F);
        }
        assertEquals(AbstractSoldier.SoldierRank.CORPORAL, soldier.getSoldierRank());
        // 38 base health times the configured 1.5 gives 57, and current health is raised along
        // with the maximum.
        assertEquals(57.0, soldier.getMaxHealth(), 1e-6);
        assertEquals(57.0, soldier.getHealth(), 1e-6);
        // The speed and damage multipliers do not come from ranks.toml, which sets only health.
        assertEquals(0.46 * 1.05, soldier.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(8.0 * 1.2, soldier.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        assertTrue(SoldierWorld.heard(owner, "Promoted to Cpl! (生命+50% 速度+5%"));
        assertTrue(SoldierWorld.english(soldier.getCustomName()).startsWith("[Cpl][Army]"));
        // The promotion message goes only to players near the soldier.
        assertFalse(SoldierWorld.heard(far, "Promoted"));

        // Kills of things that are not monsters do not count; the next rank needs killsPerRank x (rank + 1) more.
        for (int i = 0; i < 3; i++) SoldierWorld.spawn(level, SoldierWorld.VILLAGER, 4.5, 4.5 + i).hurt(level.damageSources().mobAttack(soldier), 1000.0F);
        // Corporal is rank 1, so the next rank needs 2 × (1 + 1) = 4 more kills. The three
        // villager kills above added none.
        for (int i = 0; i < 4; i++) {
            assertEquals(AbstractSoldier.SoldierRank.CORPORAL, soldier.getSoldierRank());
            SoldierWorld.spawn(level, SoldierWorld.RAIDER, 6.5, 0.5 + i).hurt(level.damageSources().mobAttack(soldier), 1000.0F);
        }
        assertEquals(AbstractSoldier.SoldierRank.SERGEANT, soldier.getSoldierRank());
    }

    /** The lines of a speech category the player heard (the key of each message's last part). */
    static long lines(ServerPlayer player, String category) {
        // A message counts when its last sibling is a translatable part whose key starts with
        // soldier.speech.<category>. Messages with no siblings are skipped.
        return player.getReceivedMessages().stream().filter(m -> !m.getSiblings().isEmpty() && m.getSiblings().getLast().getContents()
                instanceof TranslatableContents t && t.getKey().startsWith("soldier.speech." + category + ".")).count();
    }

    @Test
    void speechReachesPlayersWithin64() {
        ServerPlayer owner = SoldierWorld.join(server, "Listener", -30.5, 30.5);
        // The deaf player stands 80 blocks from the listener, outside the 64-block speech range.
        ServerPlayer far = SoldierWorld.join(server, "Deaf", -30.5, 110.5);
        far.setNoGravity(true);
        ArmyEntity soldier = army(owner, -28.5, 30.5);
        // Speech keeps a 100-tick cooldown from the start of the world.
        SoldierWorld.tick(server, 100);
        // The raider spawns 8 blocks from the soldier, close enough to be found within 20 ticks.
        var raider = SoldierWorld.spawn(level, SoldierWorld.RAIDER, -20.5, 30.5);
        SoldierWorld.tick(server, 20);
        assertSame(SoldierWorld.Raider.class, soldier.getTarget().getClass());
        assertTrue(lines(owner, "discover") > 0);
        assertTrue(far.getReceivedMessages().isEmpty());
        raider.discard(); // so the fight does not decide whether the soldier lives to noon
        // Morning passes into noon at day time 3000.
        SoldierWorld.tick(server, 3000 - (int) level.getDayTime() + 1);
        assertTrue(lines(owner, "noon") > 0);
        // The soldier strolled all morning, so the players stand 2 and 80 blocks from where it falls.
        owner.teleportTo(soldier.getX() - 2, soldier.getY(), soldier.getZ());
        far.teleportTo(soldier.getX(), soldier.getY(), soldier.getZ() + 80);
        // Counts the far player's messages first, so any line the death adds would show as a
        // change.
        int farHeard = far.getReceivedMessages().size();
        var at = soldier.blockPosition();
        soldier.hurt(level.damageSources().generic(), 1000.0F);
        String death = SoldierWorld.english(owner.getReceivedMessages().getLast());
        // The death line starts with the soldier's tags and ends with the block position where it
        // died.
        assertTrue(death.startsWith("[Pvt][Army]") && death.endsWith("(at " + at.getX() + ", " + at.getY() + ", " + at.getZ() + ")"), death);
        assertEquals(farHeard, far.getReceivedMessages().size());
    }

    @Test
    void rainSetByTheWeatherCommandIsCalledOutOnceEachTimeItSetsIn() {
        // Away from the other tests' soldiers: a commander and two of his soldiers on a pad of their own.
        for (int x = 195; x <= 205; x++) for (int z = 195; z <= 205; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        ServerPlayer owner = SoldierWorld.join(server, "Rainmaker", 200.5, 200.5);
        army(owner, 202.5, 200.5);
        army(owner, 198.5, 200.5);
        SoldierWorld.tick(server, 5);
        // Each call counts the owner's rain lines again from the message list.
        java.util.function.IntSupplier rainLines = () -> (int) lines(owner, "rain");
        // Zero clear time and 6000 ticks of rain, with rain on and no thunder.
        level.setWeatherParameters(0, 6000, true, false);
        SoldierWorld.tick(server, 100);
        // Two soldiers, one rain line each.
        assertEquals(2, rainLines.getAsInt());
        // Said once: lasting rain and its clearing say nothing more; rain coming back is called out again.
        level.setWeatherParameters(6000, 0, false, false);
        SoldierWorld.tick(server, 100);
        assertEquals(2, rainLines.getAsInt());
        level.setWeatherParameters(0, 6000, true, false);
        SoldierWorld.tick(server, 100);
        // Rain coming back makes each soldier speak again, taking the total from 2 to 4.
        assertEquals(4, rainLines.getAsInt());
    }
}
