/*
 * Registers two villager professions, each tied to a point-of-interest type built from one part of
 * a multi-block table's block states, and adds their trades whenever villager trade lists are
 * assembled. register(bus) must be called so both deferred registers attach to the mod bus and
 * their holders resolve. The POI suppliers call get() on the tables' block holders, so those
 * blocks must already be registered. The trade handler gives the blueprint researcher one
 * amethyst-for-vouchers offer per level from 1 to 5, with the count doubling each level. It gives
 * the quartermaster six fixed one-mineral-for-N-vouchers offers through add.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;
import com.atsuishio.superbwarfare.block.BlueprintResearchTableBlock;
import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.google.common.collect.ImmutableSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 军需官与蓝图研究员两种村民职业及其工作站 POI。
 *
 * <p>军需官以 SAB 的 {@code vehicle_assembling_table}（{@link VehicleAssemblingTableBlock}）
 * 为工作站，每笔交易都是「1 矿物 → N 张行军凭证」：
 * <ol>
 *   <li>铜 ×1 → {@link #COPPER} 凭证</li>
 *   <li>铁 ×1 → {@link #IRON} 凭证</li>
 *   <li>金 ×1 → {@link #GOLD} 凭证</li>
 *   <li>绿宝石 ×1 → {@link #EMERALD} 凭证</li>
 *   <li>钻石 ×1 → {@link #DIAMOND} 凭证</li>
 *   <li>下界合金 ×1 → {@link #NETHERITE} 凭证</li>
 * </ol>
 *
 * <p>蓝图研究员以 SAB 的蓝图研究台为工作站，1 紫水晶碎片 → {@link #researchVouchers} 张凭证。
 */
@EventBusSubscriber(modid = "myorderliness")
public final class ModQuartermaster {

    /**
     * Holds both POI types; the same "myorderliness" namespace is used for the professions.
     */
    public static final DeferredRegister<PoiType> POIS =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "myorderliness");
    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "myorderliness");

    /** 只登记工作台 FLB 部分的方块状态为工作站。 */
    public static final DeferredHolder<PoiType, PoiType> WORKSTATION =
            POIS.register("quartermaster", () -> new PoiType(
                    ImmutableSet.copyOf(com.atsuishio.superbwarfare.init.ModBlocks.VEHICLE_ASSEMBLING_TABLE.get()
                            .getStateDefinition().getPossibleStates().stream()
                            .filter(s -> s.getValue(VehicleAssemblingTableBlock.BLOCK_PART) == BlockPart.FLB)
                            .toList()),
                    1, 1));

    /**
     * Both job-site predicates compare the POI holder's value by identity with WORKSTATION, so
     * only that one POI type can be held or acquired. The two empty sets mean no requested items
     * and no secondary POI blocks.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> QUARTERMASTER =
            PROFESSIONS.register("quartermaster", () -> new VillagerProfession(
                    "quartermaster",
                    h -> h.value() == WORKSTATION.get(),
                    h -> h.value() == WORKSTATION.get(),
                    ImmutableSet.of(), ImmutableSet.of(),
                    SoundEvents.VILLAGER_WORK_ARMORER));

    /** 只登记研究台 FOOT 部分的方块状态为工作站。 */
    public static final DeferredHolder<PoiType, PoiType> RESEARCH_WORKSTATION =
            POIS.register("blueprint_researcher", () -> new PoiType(
                    ImmutableSet.copyOf(com.atsuishio.superbwarfare.init.ModBlocks.BLUEPRINT_RESEARCH_TABLE.get()
                            .getStateDefinition().getPossibleStates().stream()
                            .filter(s -> s.getValue(BlueprintResearchTableBlock.PART) == BedPart.FOOT)
                            .toList()),
                    1, 1));

    /**
     * Works the same way as QUARTERMASTER, but bound to RESEARCH_WORKSTATION.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> BLUEPRINT_RESEARCHER =
            PROFESSIONS.register("blueprint_researcher", () -> new VillagerProfession(
                    "blueprint_researcher",
                    h -> h.value() == RESEARCH_WORKSTATION.get(),
                    h -> h.value() == RESEARCH_WORKSTATION.get(),
                    ImmutableSet.of(), ImmutableSet.of(),
                    SoundEvents.VILLAGER_WORK_LIBRARIAN));

    // 每种矿物 ×1 兑出的凭证数
    public static final int COPPER = 4;
    public static final int IRON = 8;
    public static final int GOLD = 32;
    public static final int EMERALD = 64;
    public static final int DIAMOND = 256;
    public static final int NETHERITE = 2048;

    /** 研究员每个交易等级兑出的凭证数：16 → 256，逐级翻倍。 */
    public static int researchVouchers(final int tier) {
        // tier - 1 is clamped to 0..4 and 16 is shifted left by it: tier 1 gives 16, tier 3 gives
        // 64, tier 5 gives 256. Tier 0 or below gives 16, and tier 7 gives 256.
        return 16 << Math.max(0, Math.min(4, tier - 1));
    }

    /** 把 POI 与职业注册器挂到模组总线。 */
    public static void register(final IEventBus bus) {
        POIS.register(bus);
        PROFESSIONS.register(bus);
    }

    /**
     * Found by the class-level subscriber annotation, so it must stay static. It is called once
     * per profession, and getTrades() is keyed by villager level.
     */
    @SubscribeEvent
    public static void trades(final VillagerTradesEvent event) {
        if (event.getType() == BLUEPRINT_RESEARCHER.get()) {
            // 1-5 级各一笔：紫水晶碎片换凭证，凭证数随等级翻倍。
            for (int tier = 1; tier <= 5; tier++) {
                // The loop variable is reassigned, so the lambda captures this per-iteration copy
                // instead.
                final int t = tier;
                event.getTrades().get(tier).add((entity, random) -> {
                    // 生成新报价前先移除村民已有的紫水晶换凭证报价。
                    if (entity instanceof Villager v) {
                        // When a villager reaches a new level, the new listing first drops the
                        // older amethyst-to-voucher offers. For example, reaching level 3 leaves
                        // only the 64-voucher offer and removes the 16 and 32 ones. Non-villager
                        // merchants skip the removal.
                        v.getOffers().removeIf(o -> o.getBaseCostA().is(Items.AMETHYST_SHARD)
                                && MarchVoucherItem.isVoucher(o.getResult()));
                    }
                    // Allows 64 uses, gives t * 5 villager XP, and has a price multiplier of 0, so
                    // demand does not scale the amethyst cost.
                    return new MerchantOffer(
                            new ItemCost(Items.AMETHYST_SHARD, 1),
                            MarchVoucherItem.create(researchVouchers(t)), 64, t * 5, 0f);
                });
            }
            // Stops here so researcher trades never fall through to the quartermaster check below.
            return;
        }
        if (event.getType() != QUARTERMASTER.get()) return;
        // Arguments are level, input item, voucher count and villager XP. Copper and iron both
        // open at level 1, and netherite at level 5.
        add(event, 1, Items.COPPER_INGOT, COPPER, 2);
        add(event, 1, Items.IRON_INGOT, IRON, 2);
        add(event, 2, Items.GOLD_INGOT, GOLD, 5);
        add(event, 3, Items.EMERALD, EMERALD, 10);
        add(event, 4, Items.DIAMOND, DIAMOND, 15);
        add(event, 5, Items.NETHERITE_INGOT, NETHERITE, 30);
    }

    /** 在指定等级加一笔「1 矿物 → vouchers 张凭证」的交易。 */
    private static void add(final VillagerTradesEvent event, final int tier, final Item mineral,
                            final int vouchers, final int exp) {
        // Each time the listing runs it builds a fresh offer. Every quartermaster offer allows 64
        // uses and has a 0 price multiplier, like the researcher's.
        event.getTrades().get(tier).add((entity, random) -> new MerchantOffer(
                new ItemCost(mineral, 1),
                MarchVoucherItem.create(vouchers),
                64, exp, 0f));
    }
}
