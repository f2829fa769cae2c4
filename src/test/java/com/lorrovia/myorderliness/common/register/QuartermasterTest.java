package com.lorrovia.myorderliness.common.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.block.BlueprintResearchTableBlock;
import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.guardian.ResearcherSecret;
import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G6: the quartermaster and blueprint researcher take their job sites and trade per level; the researcher's secret; the chip and lightning. */
class QuartermasterTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
        player = TestHost.join(server, "Engineer");
    }

    static Villager villager(double x, double z) {
        Villager v = EntityType.VILLAGER.create(level);
        v.moveTo(x, 0, z, 0, 0);
        v.setNoGravity(true);
        level.addFreshEntity(v);
        return v;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Each offer as cost item -> voucher value. */
    static Map<Item, BigInteger> offers(Villager v) {
        return v.getOffers().stream().collect(Collectors.toMap(o -> o.getBaseCostA().getItem(), o -> MarchVoucherItem.amount(o.getResult())));
    }

    /** Trades the offer for this cost until the villager's level goes up (40 ticks after the xp is reached). */
    static void tradeUp(Villager v, Item cost) {
        int start = v.getVillagerData().getLevel();
        MerchantOffer offer = v.getOffers().stream().filter(o -> o.getBaseCostA().is(cost)).findFirst().orElseThrow();
        for (int i = 0; i < 10 && v.getVillagerData().getLevel() == start; i++) {
            v.notifyTrade(offer);
            tick(41);
        }
        assertEquals(start + 1, v.getVillagerData().getLevel());
    }

    @Test
    void villagersTakeJobSitesAndTradePerLevel() {
        BlockPos table = new BlockPos(40, 0, 0), research = new BlockPos(-40, 0, 0), otherPart = new BlockPos(0, 0, 40);
        var assembling = com.atsuishio.superbwarfare.init.ModBlocks.VEHICLE_ASSEMBLING_TABLE.get().defaultBlockState();
        level.setBlock(table, assembling.setValue(VehicleAssemblingTableBlock.BLOCK_PART, BlockPart.FLB), 3);
        level.setBlock(otherPart, assembling.setValue(VehicleAssemblingTableBlock.BLOCK_PART, BlockPart.FRT), 3);
        level.setBlock(research, com.atsuishio.superbwarfare.init.ModBlocks.BLUEPRINT_RESEARCH_TABLE.get().defaultBlockState()
                .setValue(BlueprintResearchTableBlock.PART, BedPart.FOOT), 3);
        Villager quartermaster = villager(42, 0), researcher = villager(-42, 0), idle = villager(0, 42);
        tick(20);
        assertEquals(ModQuartermaster.QUARTERMASTER.get(), quartermaster.getVillagerData().getProfession());
        assertEquals(ModQuartermaster.BLUEPRINT_RESEARCHER.get(), researcher.getVillagerData().getProfession());
        assertEquals(VillagerProfession.NONE, idle.getVillagerData().getProfession());

        assertEquals(Map.of(Items.COPPER_INGOT, BigInteger.valueOf(4), Items.IRON_INGOT, BigInteger.valueOf(8)), offers(quartermaster));
        tradeUp(quartermaster, Items.COPPER_INGOT);
        assertEquals(BigInteger.valueOf(32), offers(quartermaster).get(Items.GOLD_INGOT));

        // The researcher's one amethyst offer is replaced by the next level's, worth twice as much.
        assertEquals(Map.of(Items.AMETHYST_SHARD, BigInteger.valueOf(16)), offers(researcher));
        tradeUp(researcher, Items.AMETHYST_SHARD);
        assertEquals(1, researcher.getOffers().size());
        assertEquals(Map.of(Items.AMETHYST_SHARD, BigInteger.valueOf(32)), offers(researcher));
        assertEquals(256, ModQuartermaster.researchVouchers(9));
    }

    /** A golem made during the player's use action, as the golem-builder mixin wraps the pumpkin's placement. */
    static IronGolem build(double x, boolean playerMade) {
        IronGolem golem = EntityType.IRON_GOLEM.create(level);
        golem.setPlayerCreated(playerMade);
        golem.moveTo(x, 80, 0, 0, 0);
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(x, 80, 0), Direction.UP, BlockPos.containing(x, 80, 0), false));
        ResearcherSecret.playerUse(use, () -> level.addFreshEntity(golem) ? InteractionResult.SUCCESS : InteractionResult.FAIL);
        return golem;
    }

    @Test
    void masterResearcherTellsTheGolemBuilderOnce() {
        Villager master = villager(100, 0), journeyman = villager(300, 0);
        master.moveTo(100, 80, 0);
        journeyman.moveTo(300, 80, 0);
        for (Villager v : List.of(master, journeyman)) v.setVillagerData(v.getVillagerData().setProfession(ModQuartermaster.BLUEPRINT_RESEARCHER.get()).setLevel(4));
        master.setVillagerData(master.getVillagerData().setLevel(5));
        int before = player.getReceivedMessages().size();

        build(305, true);
        build(105, false);
        build(130, true);
        assertEquals(before, player.getReceivedMessages().size());
        IronGolem golem = build(108, true);
        assertEquals(before + 1, player.getReceivedMessages().size());
        level.addFreshEntity(golem);
        ResearcherSecret.playerUse(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.ZERO, Direction.UP, BlockPos.ZERO, false)),
                () -> level.addFreshEntity(golem) ? InteractionResult.SUCCESS : InteractionResult.FAIL);
        assertEquals(before + 1, player.getReceivedMessages().size());
    }

    @Test
    void droppedChipSurvivesLightningOnly() {
        ItemEntity chip = new ItemEntity(level, 500, 80, 0, new ItemStack(ModItems.GUARDIAN_BLUEPRINT_CHIP.get()));
        ItemEntity voucher = new ItemEntity(level, 501, 80, 0, MarchVoucherItem.create(5));
        chip.setNoGravity(true);
        voucher.setNoGravity(true);
        level.addFreshEntity(chip);
        level.addFreshEntity(voucher);
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        bolt.moveTo(500, 80, 0);
        level.addFreshEntity(bolt);
        tick(3);
        assertTrue(bolt.isRemoved() && voucher.isRemoved());
        assertFalse(chip.isRemoved());
        chip.hurt(level.damageSources().generic(), 5.0F);
        assertTrue(chip.isRemoved());
    }
}
