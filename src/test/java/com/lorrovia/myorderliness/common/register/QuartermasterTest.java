/*
 * Drives villagers in one shared Play world through several checks: taking job sites, levelling
 * their trades, the researcher-secret message sent when a player builds an iron golem, and a
 * dropped blueprint chip surviving lightning. villager spawns floating villagers, offers reads
 * their trades as cost item to voucher value, and tradeUp repeats one trade until the level rises.
 * The golem checks send spawning through ResearcherSecret.playerUse, either directly in build or
 * through a real pumpkin placement in buildWithPumpkin. All tests share one world and player, so
 * each works at its own x positions, apart from the others' entities.
 */
package com.lorrovia.myorderliness.common.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.block.BlueprintResearchTableBlock;
import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.lorrovia.myorderliness.Play;
import com.lorrovia.myorderliness.common.guardian.ResearcherSecret;
import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The quartermaster and blueprint researcher take their job sites and trade per level; the researcher's secret; the chip and lightning. */
class QuartermasterTest {
    @TempDir
    static Path dir;
    static Play p;

    @BeforeAll
    static void boot() {
        p = new Play(dir, "Engineer");
    }

    static Villager villager(double x, double y, int level) {
        Villager v = EntityType.VILLAGER.create(p.level);
        v.moveTo(x, y, 0, 0, 0);
        // With gravity off, the villager stays at the given coordinates rather than falling, so it
        // remains beside the job site it should claim.
        v.setNoGravity(true);
        // Level 0 leaves the villager unemployed so it picks a profession from nearby sites; any
        // positive level forces the blueprint researcher profession at that level.
        if (level > 0) v.setVillagerData(v.getVillagerData().setProfession(ModQuartermaster.BLUEPRINT_RESEARCHER.get()).setLevel(level));
        p.level.addFreshEntity(v);
        return v;
    }

    /** Each offer as its cost item and its vouchers' value. */
    static Map<Item, BigInteger> offers(Villager v) {
        // toMap throws on a duplicate key, so this also requires every offer to have a different
        // cost item; the value is read from each voucher result with MarchVoucherItem.amount.
        return v.getOffers().stream().collect(Collectors.toMap(o -> o.getBaseCostA().getItem(), o -> MarchVoucherItem.amount(o.getResult())));
    }

    /** Makes the trade for this cost until the villager levels up (40 ticks after it has the xp). */
    static void tradeUp(Villager v, Item cost) {
        int start = v.getVillagerData().getLevel();
        // Takes the first offer whose first cost is the given item; orElseThrow fails the test
        // when the villager has no such trade.
        MerchantOffer offer = v.getOffers().stream().filter(o -> o.getBaseCostA().is(cost)).findFirst().orElseThrow();
        // At most ten trades, stopping once the level changes, so a villager that never levels
        // fails the assertion below instead of looping forever.
        for (int i = 0; i < 10 && v.getVillagerData().getLevel() == start; i++) {
            v.notifyTrade(offer);
            // One tick more than the 40-tick wait, so a trade that brought enough xp has produced
            // the level-up before the loop checks again.
            p.tick(41);
        }
        assertEquals(start + 1, v.getVillagerData().getLevel());
    }

    @Test
    void villagersTakeJobSitesAndTradePerLevel() {
        var table = com.atsuishio.superbwarfare.init.ModBlocks.VEHICLE_ASSEMBLING_TABLE.get().defaultBlockState();
        // The FLB part at x=40 is what the quartermaster claims; the FRT part beside the origin
        // villager is expected to give it no profession.
        p.level.setBlock(new BlockPos(40, 0, 0), table.setValue(VehicleAssemblingTableBlock.BLOCK_PART, BlockPart.FLB), 3);
        p.level.setBlock(new BlockPos(0, 0, 2), table.setValue(VehicleAssemblingTableBlock.BLOCK_PART, BlockPart.FRT), 3);
        // The research table is placed as its FOOT part.
        p.level.setBlock(new BlockPos(-40, 0, 0), com.atsuishio.superbwarfare.init.ModBlocks.BLUEPRINT_RESEARCH_TABLE.get().defaultBlockState()
                .setValue(BlueprintResearchTableBlock.PART, BedPart.FOOT), 3);
        // Each villager starts two blocks from its own site, and the sites are 40 blocks apart, so
        // each should find only the one beside it.
        Villager quartermaster = villager(42, 0, 0), researcher = villager(-42, 0, 0), idle = villager(0, 0, 0);
        p.tick(20);
        assertEquals(ModQuartermaster.QUARTERMASTER.get(), quartermaster.getVillagerData().getProfession());
        assertEquals(ModQuartermaster.BLUEPRINT_RESEARCHER.get(), researcher.getVillagerData().getProfession());
        assertEquals(VillagerProfession.NONE, idle.getVillagerData().getProfession());

        // At level 1 the quartermaster offers copper for a value of 4 and iron for 8.
        assertEquals(Map.of(Items.COPPER_INGOT, BigInteger.valueOf(4), Items.IRON_INGOT, BigInteger.valueOf(8)), offers(quartermaster));
        tradeUp(quartermaster, Items.COPPER_INGOT);
        // After the level-up a gold offer worth 32 exists; only that entry is checked.
        assertEquals(BigInteger.valueOf(32), offers(quartermaster).get(Items.GOLD_INGOT));
        // The researcher's one amethyst offer is replaced by the next level's, worth twice as much.
        assertEquals(Map.of(Items.AMETHYST_SHARD, BigInteger.valueOf(16)), offers(researcher));
        tradeUp(researcher, Items.AMETHYST_SHARD);
        assertEquals(1, researcher.getOffers().size());
        assertEquals(Map.of(Items.AMETHYST_SHARD, BigInteger.valueOf(32)), offers(researcher));
    }

    /** A golem made during the player's use action (the golem-builder mixin wraps the pumpkin's placement so). */
    static IronGolem build(IronGolem golem, double x, boolean playerMade) {
        // The flag is set before spawning, so whether the golem counts as player-built is chosen
        // independently of how it is spawned.
        golem.setPlayerCreated(playerMade);
        golem.moveTo(x, 80, 0, 0, 0);
        // The hit result points at the golem's own position, so the use context describes a click
        // where the golem appears.
        UseOnContext use = new UseOnContext(p.player, InteractionHand.MAIN_HAND, new BlockHitResult(golem.position(), Direction.UP, golem.blockPosition(), false));
        // playerUse runs the supplier as the player's use action; a false from addFreshEntity
        // becomes FAIL, so the spawn outcome reaches playerUse.
        ResearcherSecret.playerUse(use, () -> p.level.addFreshEntity(golem) ? InteractionResult.SUCCESS : InteractionResult.FAIL);
        return golem;
    }

    /** The player sets four iron blocks in a T at x and places a carved pumpkin on top: they turn into an iron golem. */
    static IronGolem buildWithPumpkin(int x) {
        BlockPos body = new BlockPos(x, 81, 0);
        // The body block, the block under it and its east and west neighbours form the T.
        for (BlockPos iron : List.of(body.below(), body, body.offset(1, 0, 0), body.offset(-1, 0, 0))) p.level.setBlock(iron, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        p.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CARVED_PUMPKIN));
        p.useOn(body);
        // Both the body block and the space above it must be air afterwards, showing the pattern
        // was consumed and no pumpkin was left.
        assertTrue(p.level.getBlockState(body).isAir() && p.level.getBlockState(body.above()).isAir());
        // getFirst throws when no golem spawned within two blocks of the body.
        return p.level.getEntitiesOfClass(IronGolem.class, new AABB(body).inflate(2)).getFirst();
    }

    @Test
    void masterResearcherTellsTheGolemBuilderOnce() {
        // A level-5 researcher stands at x=100 and a level-4 one at x=300.
        villager(100, 80, 5);
        villager(300, 80, 4);
        int before = p.player.getReceivedMessages().size();
        assertTrue(buildWithPumpkin(305).isPlayerCreated());
        build(EntityType.IRON_GOLEM.create(p.level), 105, false);
        build(EntityType.IRON_GOLEM.create(p.level), 130, true);
        // None of the three builds above sends a message: a pumpkin golem near only the level-4
        // researcher, a golem at 105 not marked player-built, and a player-built one at 130, 30
        // blocks from the level-5 researcher.
        assertEquals(before, p.player.getReceivedMessages().size());
        // A pumpkin-built golem 8 blocks from the level-5 researcher is the first build that
        // produces the message.
        IronGolem golem = buildWithPumpkin(108);
        assertEquals(before + 1, p.player.getReceivedMessages().size());
        assertEquals("message.myorderliness.researcher.secret", p.lastMessage());
        // Passing the golem that already triggered the message through build again adds nothing.
        build(golem, 108, true);
        assertEquals(before + 1, p.player.getReceivedMessages().size());
    }

    @Test
    void droppedChipSurvivesLightningOnly() {
        // The chip and the voucher sit one block apart beside the bolt, so both are within its
        // reach; the voucher shows that lightning destroys other items.
        ItemEntity chip = new ItemEntity(p.level, 500, 80, 0, new ItemStack(ModItems.GUARDIAN_BLUEPRINT_CHIP.get()));
        ItemEntity voucher = new ItemEntity(p.level, 501, 80, 0, MarchVoucherItem.create(5));
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(p.level);
        bolt.moveTo(new Vec3(500, 80, 0));
        for (var e : new net.minecraft.world.entity.Entity[] {chip, voucher, bolt}) {
            // Gravity off keeps all three at their spawn height for the ticks that follow.
            e.setNoGravity(true);
            p.level.addFreshEntity(e);
        }
        // Three ticks let the bolt strike and then be removed.
        p.tick(3);
        assertTrue(bolt.isRemoved() && voucher.isRemoved());
        assertFalse(chip.isRemoved());
        // Generic damage still removes the chip, so its protection covers lightning and not damage
        // in general.
        chip.hurt(p.level.damageSources().generic(), 5.0F);
        assertTrue(chip.isRemoved());
    }
}
