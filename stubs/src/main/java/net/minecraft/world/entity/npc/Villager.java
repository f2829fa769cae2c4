// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Villager extends PathfinderMob {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private MerchantOffers offers;
    private int age;
    private int villagerXp;
    private int updateMerchantTimer;
    private boolean increaseProfessionLevelOnUpdate;
    private BlockPos jobSite;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }

    /** A new profession drops the old offers; the next getOffers makes the new ones. */
    public void setVillagerData(VillagerData data) {
        if (data.getProfession() != villagerData.getProfession()) offers = null;
        villagerData = data;
    }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    /** Up to two of the current level's listings, picked at random, each adding the offer it makes. */
    protected void updateTrades() {
        Int2ObjectMap<VillagerTrades.ItemListing[]> byLevel = VillagerTrades.TRADES.get(villagerData.getProfession());
        VillagerTrades.ItemListing[] listings = byLevel == null ? null : byLevel.get(villagerData.getLevel());
        if (listings == null) return;
        List<VillagerTrades.ItemListing> pool = new ArrayList<>(List.of(listings));
        for (int added = 0; added < 2 && !pool.isEmpty(); ) {
            MerchantOffer offer = pool.remove(random.nextInt(pool.size())).getOffer(this, random);
            if (offer != null) {
                getOffers().add(offer);
                added++;
            }
        }
    }

    /** A trade was made: the offer's xp counts toward the next level, reached 40 ticks later. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        villagerXp += offer.getXp();
        if (VillagerData.canLevelUp(villagerData.getLevel()) && villagerXp >= VillagerData.getMaxXpPerLevel(villagerData.getLevel())) {
            updateMerchantTimer = 40;
            increaseProfessionLevelOnUpdate = true;
        }
    }

    public int getVillagerXp() { return villagerXp; }

    @Override
    protected void customServerAiStep() {
        // Once the level-up delay ends, the game also gives the villager Regeneration for 200
        // ticks; this stub leaves that out.
        if (updateMerchantTimer > 0 && --updateMerchantTimer == 0 && increaseProfessionLevelOnUpdate) {
            increaseProfessionLevelOnUpdate = false;
            setVillagerData(villagerData.setLevel(villagerData.getLevel() + 1));
            getOffers();
            updateTrades();
        }
        if (villagerData.getProfession() == VillagerProfession.NONE && !isBaby() && tickCount % 20 == 0) acquireJobSite();
    }

    /**
     * An adult without a job takes the nearest job site block within 16 that no other villager holds, and the
     * profession whose job site it is (in place of the POI manager and the brain's walk to it).
     */
    private void acquireJobSite() {
        List<BlockPos> free = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(blockPosition().offset(-16, -4, -16), blockPosition().offset(16, 4, 16))) {
            BlockPos at = p.immutable();
            if (!level().getBlockState(at).isAir() && profession(level().getBlockState(at)) != null
                    && level().getEntitiesOfClass(Villager.class, getBoundingBox().inflate(48), v -> v != this && at.equals(v.jobSite)).isEmpty()) free.add(at);
        }
        free.stream().min(Comparator.comparingDouble(p -> net.minecraft.world.phys.Vec3.atCenterOf(p).distanceToSqr(position()))).ifPresent(p -> {
            jobSite = p;
            setVillagerData(villagerData.setProfession(profession(level().getBlockState(p))));
        });
    }

    private static VillagerProfession profession(BlockState state) {
        for (PoiType poi : BuiltInRegistries.POINT_OF_INTEREST_TYPE) {
            if (!poi.is(state)) continue;
            for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
                if (profession.acquirableJobSite().test(Holder.direct(poi))) return profession;
            }
        }
        return null;
    }

    public int getAge() { return age; }

    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return age < 0; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only age and level are saved here; the game's villager also saves its profession, type,
        // trade offers and xp.
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
        tag.putInt("VillagerLevel", villagerData.getLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
        if (tag.contains("VillagerLevel")) villagerData = villagerData.setLevel(tag.getInt("VillagerLevel"));
    }
}
