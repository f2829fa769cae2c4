/*
 * Stores a library's gun stock as a map from gun registry name to count, plus each player's
 * preferred hand-out order keyed by player UUID. add, remove and clear change the stock and go
 * through bump, which increments the revision counter and marks the block entity dirty.
 * saveAdditional and loadAdditional write and read both maps and the revision under "Guns",
 * "Revision" and "Selections". While loading, unparsable names, non-positive counts and invalid
 * UUIDs are skipped.
 */
package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import com.lorrovia.myorderliness.common.register.ModBlockEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 持久枪械库存：{@code Map<枪注册名, 数量>}（一个 BE 存多种枪型计数）。
 *
 * <p>{@link #revision()} 随每次库存变更 +1。
 */
public class GunLibraryBlockEntity extends BlockEntity {
    /**
     * Every stored count is positive: add only accepts n > 0, remove deletes entries that reach
     * zero, and loading skips non-positive values. Insertion order is kept for snapshots and
     * saving.
     */
    private final Map<ResourceLocation, Integer> guns = new LinkedHashMap<>();
    /**
     * Saved and loaded with the stock, so it keeps counting across reloads instead of restarting
     * at zero.
     */
    private int revision = 0;

    public GunLibraryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUN_LIBRARY.get(), pos, state);
    }

    /** 该枪型库存数。 */
    public int count(ResourceLocation gunId) {
        return guns.getOrDefault(gunId, 0);
    }

    public int totalCount() {
        // Sums the counts of all gun types; with the positive-count invariant this is 0 exactly
        // when isEmpty is true.
        int sum = 0;
        for (int n : guns.values()) {
            sum += n;
        }
        return sum;
    }

    public Map<ResourceLocation, Integer> snapshot() {
        // Returns a copy in insertion order, so callers can change it without touching the stock.
        return new LinkedHashMap<>(guns);
    }

    public boolean isEmpty() {
        return guns.isEmpty();
    }

    /** 数据版本戳；库存变更即 +1。 */
    public int revision() {
        return revision;
    }

    /** 每玩家的配枪优先顺序（有序枪型），以玩家 UUID 为键，随方块持久化。 */
    private final Map<UUID, List<ResourceLocation>> selections = new HashMap<>();

    /** 该玩家的优先顺序，无设定返回空表。只读快照。 */
    public List<ResourceLocation> selectionOf(UUID playerId) {
        // A null UUID is treated as having no selection; the copy keeps callers from modifying the
        // stored list.
        List<ResourceLocation> sel = playerId == null ? null : selections.get(playerId);
        return sel == null ? List.of() : List.copyOf(sel);
    }

    /** 覆盖该玩家的优先顺序；空列表即清除设定。 */
    public void setSelection(UUID playerId, List<ResourceLocation> gunIds) {
        if (playerId == null) {
            return;
        }
        // The block is marked dirty only if a selection was actually removed.
        if (gunIds == null || gunIds.isEmpty()) {
            if (selections.remove(playerId) != null) {
                setChanged();
            }
            return;
        }
        // Selection changes mark the block dirty but do not increment the revision, which tracks
        // stock only.
        selections.put(playerId, List.copyOf(gunIds));
        setChanged();
    }

    /** 加 n 把该枪型，并标脏。 */
    public void add(ResourceLocation gunId, int n) {
        if (gunId == null || n <= 0) {
            return;
        }
        // Adds to an existing count or creates the entry. For example, 3 plus 2 gives 5, and an
        // absent id with n of 2 gives 2.
        guns.merge(gunId, n, Integer::sum);
        bump();
    }

    /** 扣 n 把该枪型；库存不足返回 false（不扣减）。 */
    public boolean remove(ResourceLocation gunId, int n) {
        if (gunId == null || n <= 0) {
            return false;
        }
        int cur = count(gunId);
        if (cur < n) {
            return false;
        }
        // Removing the exact remaining amount deletes the key, which keeps isEmpty and the
        // positive-count rule consistent.
        if (cur == n) {
            guns.remove(gunId);
        } else {
            guns.put(gunId, cur - n);
        }
        bump();
        return true;
    }

    /** 清空库存。 */
    public void clear() {
        // Clearing an already empty stock does not increment the revision.
        if (guns.isEmpty()) {
            return;
        }
        guns.clear();
        bump();
    }

    private void bump() {
        revision++;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag out = new CompoundTag();
        for (Map.Entry<ResourceLocation, Integer> e : guns.entrySet()) {
            // Only positive counts with non-null ids are written, keyed by the id's string form.
            if (e.getValue() != null && e.getValue() > 0 && e.getKey() != null) {
                out.putInt(e.getKey().toString(), e.getValue());
            }
        }
        tag.put("Guns", out);
        tag.putInt("Revision", revision);

        CompoundTag selectionsOut = new CompoundTag();
        for (Map.Entry<UUID, List<ResourceLocation>> e : selections.entrySet()) {
            // Empty selections are not written; a selection whose ids are all null is dropped as
            // well.
            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            ListTag list = new ListTag();
            for (ResourceLocation id : e.getValue()) {
                if (id != null) {
                    list.add(StringTag.valueOf(id.toString()));
                }
            }
            if (!list.isEmpty()) {
                selectionsOut.put(e.getKey().toString(), list);
            }
        }
        tag.put("Selections", selectionsOut);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clears first so that entries missing from the tag do not survive from the previous
        // state.
        guns.clear();
        CompoundTag in = tag.getCompound("Guns");
        for (String key : in.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) {
                continue; // 无效注册名：跳过该项
            }
            int n = in.getInt(key);
            if (n > 0) {
                guns.put(id, n);
            }
        }
        // A tag without "Revision" loads as 0.
        revision = tag.getInt("Revision");

        selections.clear();
        CompoundTag selectionsIn = tag.getCompound("Selections");
        for (String key : selectionsIn.getAllKeys()) {
            UUID playerId;
            try {
                // Keys that are not valid UUIDs are skipped.
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ListTag list = selectionsIn.getList(key, Tag.TAG_STRING);
            List<ResourceLocation> ids = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                // 跳过无法解析的注册名。
                ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
                if (id != null) {
                    ids.add(id);
                }
            }
            // A player whose ids all failed to parse ends up with no selection rather than an
            // empty one.
            if (!ids.isEmpty()) {
                selections.put(playerId, List.copyOf(ids));
            }
        }
    }
}
