/*
 * Uses the soldier items the way a player would, through server-side game-mode calls on a world
 * booted once for the class. Spawn eggs place soldiers owned by their user. Recruit and soldier
 * tags convert villagers and recruits while keeping name, commander and backpack. The whistle
 * toggles modes, gathers owned soldiers into formation and releases them. Each test works in its
 * own area of the world and with its own named players, so the tests do not interfere with each
 * other.
 */
package com.lorrovia.myorderliness.common.register.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.RecruitEntity;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.utils.FormationUtils;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The soldier items used as a player uses them. */
class SoldierItemsTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        // The server and overworld are kept in static fields because every test and helper here
        // shares them.
        server = SoldierWorld.boot(dir, 48);
        level = server.overworld();
    }

    private static BlockHitResult top(int x, int z) {
        // The hit is on the top face of block (x, 63, z) at y 64, which is the same as clicking
        // the ground surface of that column.
        return new BlockHitResult(new Vec3(x + 0.5, 64, z + 0.5), Direction.UP, new BlockPos(x, 63, z), false);
    }

    private static void hold(ServerPlayer player, Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private static <T extends Entity> List<T> all(Class<T> type) {
        // The search box is ±100 on x and z and 0 to 200 in height, which covers every spot used
        // in this class.
        return level.getEntitiesOfClass(type, new net.minecraft.world.phys.AABB(-100, 0, -100, 100, 200, 100));
    }

    @Test
    void spawnEggsSpawnSoldiersOfTheirUser() {
        ServerPlayer alice = SoldierWorld.join(server, "EggUser", 0.5, -30.5);
        List<Item> eggs = List.of(ModItems.ARMY_SPAWN_EGG.get(), ModItems.AIR_FORCE_SPAWN_EGG.get(), ModItems.ROCKET_SPAWN_EGG.get());
        List<Class<? extends AbstractSoldier>> types = List.of(ArmyEntity.class, AirForceEntity.class, RocketEntity.class);
        for (int i = 0; i < 3; i++) {
            hold(alice, eggs.get(i));
            // Eggs are used at x 0, 3 and 6 along z -30, one per soldier type.
            alice.gameMode.useItemOn(InteractionHand.MAIN_HAND, top(3 * i, -30));
            // The spawned soldier is looked up within one block of the top of the clicked block.
            AbstractSoldier soldier = level.getEntitiesOfClass(types.get(i), new net.minecraft.world.phys.AABB(new BlockPos(3 * i, 64, -30)).inflate(1)).getFirst();
            assertEquals(alice.getUUID(), soldier.getCommanderUuid());
            assertTrue(soldier.getBlockX() == 3 * i && soldier.getBlockZ() == -30, soldier.blockPosition().toString());
            assertTrue(alice.getMainHandItem().isEmpty(), "the egg is used up");
        }
    }

    @Test
    void recruitTagTurnsAdultVillagersIntoRecruitsAndClaimsFreeSoldiers() {
        ServerPlayer bob = SoldierWorld.join(server, "Bob", 20.5, 0.5);
        ServerPlayer eve = SoldierWorld.join(server, "Eve", 20.5, 2.5);
        // The sneak key is set before the tag is used, and it stays pressed for all three
        // villagers.
        bob.setShiftKeyDown(true);
        Villager adult = SoldierWorld.spawn(level, SoldierWorld.VILLAGER, 22.5, 0.5);
        adult.setCustomName(net.minecraft.network.chat.Component.literal("Hans"));
        Villager baby = SoldierWorld.spawn(level, SoldierWorld.VILLAGER, 24.5, 0.5);
        // An age of -24000 makes this villager a baby.
        baby.setAge(-24000);
        Villager nitwit = SoldierWorld.spawn(level, SoldierWorld.VILLAGER, 26.5, 0.5);
        nitwit.setVillagerData(nitwit.getVillagerData().setProfession(VillagerProfession.NITWIT));

        for (Villager villager : List.of(adult, baby, nitwit)) {
            // The tag is put back in hand before each villager, so every interaction starts
            // holding one.
            hold(bob, ModItems.RECRUIT_TAG.get());
            bob.gameMode.interactOn(villager, InteractionHand.MAIN_HAND);
        }
        // One server tick passes before the conversion results are checked.
        server.tick();
        assertTrue(adult.isRemoved());
        assertFalse(baby.isRemoved() || nitwit.isRemoved(), "babies and nitwits are refused");
        RecruitEntity recruit = all(RecruitEntity.class).getFirst();
        assertEquals(1, all(RecruitEntity.class).size());
        assertEquals(bob.getUUID(), recruit.getCommanderUuid());
        assertEquals("Hans", recruit.getCustomName().getString());
        // The recruit takes over the villager's custom name and its exact position.
        assertEquals(adult.position(), recruit.position());

        // A soldier without commander is claimed by the tag's user; one that serves someone else is not.
        ArmyEntity free = SoldierWorld.spawn(level, ModEntities.ARMY.get(), 28.5, 0.5);
        hold(eve, ModItems.RECRUIT_TAG.get());
        eve.gameMode.interactOn(free, InteractionHand.MAIN_HAND);
        assertEquals(eve.getUUID(), free.getCommanderUuid());
        hold(bob, ModItems.RECRUIT_TAG.get());
        // Bob fails to claim Eve's soldier; the commander stays Eve and Bob gets the refusal
        // message.
        bob.gameMode.interactOn(free, InteractionHand.MAIN_HAND);
        assertEquals(eve.getUUID(), free.getCommanderUuid());
        assertTrue(SoldierWorld.heard(bob, "Not your soldier"));
    }

    @Test
    void soldierTagsConvertOwnRecruitsKeepingTheirData() {
        ServerPlayer carol = SoldierWorld.join(server, "Carol", -20.5, 0.5);
        ServerPlayer dave = SoldierWorld.join(server, "Dave", -20.5, 2.5);
        List<Item> tags = List.of(ModItems.ARMY_TAG.get(), ModItems.ROCKET_TAG.get(), ModItems.AIR_FORCE_TAG.get());
        List<Class<? extends AbstractSoldier>> types = List.of(ArmyEntity.class, RocketEntity.class, AirForceEntity.class);
        for (int i = 0; i < 3; i++) {
            // Recruits are placed 3 blocks apart, moving west from x -22.5.
            RecruitEntity recruit = SoldierWorld.spawn(level, ModEntities.RECRUIT.get(), -22.5 - 3 * i, 0.5);
            recruit.setCommander(carol);
            // A whistle in backpack slot 2 marks the inventory, so the test can check afterwards
            // that it carried over.
            recruit.getInventory().setItem(2, new ItemStack(ModItems.WHISTLE.get()));
            String name = recruit.getCustomName().getString();

            hold(dave, tags.get(i));
            dave.setShiftKeyDown(true);
            dave.gameMode.interactOn(recruit, InteractionHand.MAIN_HAND);
            // Dave's sneaking use has to leave Carol's recruit untouched.
            assertFalse(recruit.isRemoved(), "another player's recruit is refused");

            hold(carol, tags.get(i));
            carol.setShiftKeyDown(true);
            carol.gameMode.interactOn(recruit, InteractionHand.MAIN_HAND);
            assertTrue(recruit.isRemoved());
            // The new soldier is searched for inside the removed recruit's bounding box.
            AbstractSoldier soldier = level.getEntitiesOfClass(types.get(i), recruit.getBoundingBox()).getFirst();
            assertEquals(carol.getUUID(), soldier.getCommanderUuid());
            assertEquals(ModItems.WHISTLE.get(), soldier.getInventory().getItem(2).getItem(), "the backpack is kept");
            String kept = soldier.getCustomName().getString();
            // Text after the first ']' of the old name, stripped of spaces, must equal the text
            // after the last ']' of the new name, which is not stripped.
            assertEquals(name.substring(name.indexOf(']') + 1).strip(), kept.substring(kept.lastIndexOf(']') + 1), "the name is kept");
        }
        assertTrue(SoldierWorld.heard(dave, "Not your soldier"));
    }

    @Test
    void whistleTogglesAssemblesAndDismisses() {
        ServerPlayer frank = SoldierWorld.join(server, "Frank", 0.5, 30.5);
        ServerPlayer gina = SoldierWorld.join(server, "Gina", 0.5, 40.5);
        // A yaw of 180 degrees faces toward negative z.
        frank.setYRot(180.0F); // looking north
        AbstractSoldier near1 = SoldierWorld.spawn(level, ModEntities.RECRUIT.get(), 3.5, 30.5);
        AbstractSoldier near2 = SoldierWorld.spawn(level, ModEntities.RECRUIT.get(), 5.5, 30.5);
        AbstractSoldier strangers = SoldierWorld.spawn(level, ModEntities.RECRUIT.get(), 7.5, 30.5);
        for (AbstractSoldier s : List.of(near1, near2)) s.setCommander(frank);
        strangers.setCommander(gina);

        hold(frank, ModItems.WHISTLE.get());
        // Frank's plain right-click on the ground falls through to the use in the air, which toggles the mode.
        TestHost.connect(frank).setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHISTLE.get()));
        Minecraft.getInstance().hitResult = top(0, 25);
        Minecraft.getInstance().startUseItem();
        // The client-side use switches the mode to DISMISS, and the server-side use in the air
        // then switches it to ASSEMBLE.
        assertEquals(WhistleItem.Mode.DISMISS, WhistleItem.getMode(frank.getMainHandItem()));
        frank.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertEquals(WhistleItem.Mode.ASSEMBLE, WhistleItem.getMode(frank.getMainHandItem()));
        assertTrue(SoldierWorld.heard(frank, "Mode: Dismiss") && SoldierWorld.heard(frank, "Mode: Assemble"));

        frank.setShiftKeyDown(true);
        frank.gameMode.useItemOn(InteractionHand.MAIN_HAND, top(0, 25));
        // The anchor is the block above the clicked one, at y 64.
        BlockPos anchor = new BlockPos(0, 64, 25);
        assertTrue(SoldierWorld.heard(frank, "2 soldiers assembled"));
        // Only the user's own soldiers are assembled; the soldier belonging to Gina stays out of
        // formation.
        assertFalse(strangers.isInFormation());
        for (AbstractSoldier s : List.of(near1, near2)) {
            assertTrue(s.isInFormation());
            assertEquals(Direction.SOUTH, s.getFormationDirection());
            assertEquals(FormationUtils.computePosition(anchor, s.getFormationIndex(), Direction.SOUTH), s.getFormationSlotPosition());
        }
        // Slots fill a square behind and right of the anchor, two blocks apart: corner first, then inward.
        assertEquals(List.of(anchor, anchor.offset(-2, 0, -2), anchor.offset(-2, 0, 0), anchor.offset(0, 0, -2)),
                java.util.stream.IntStream.range(0, 4).mapToObj(i -> FormationUtils.computePosition(anchor, i, Direction.SOUTH)).toList());
        // After 200 ticks, each soldier must be less than one block from the bottom centre of its
        // slot, since a squared distance under 1 means a distance under 1.
        SoldierWorld.tick(server, 200);
        for (AbstractSoldier s : List.of(near1, near2))
            assertTrue(Vec3.atBottomCenterOf(s.getFormationSlotPosition()).distanceToSqr(s.position()) < 1.0, s.position() + " vs " + s.getFormationSlotPosition());

        // With sneak still held from the assemble step, a use in the air releases both soldiers
        // from formation.
        frank.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertFalse(near1.isInFormation() || near2.isInFormation());
        assertTrue(SoldierWorld.heard(frank, "Dismissed 2 soldiers"));
    }
}
