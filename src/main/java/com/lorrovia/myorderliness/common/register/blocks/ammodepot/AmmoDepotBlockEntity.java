/*
 * Holds the ammo depot's state: a one-item box slot, a quota, per-ammo stock counts, and each
 * player's saved selection. Each state change marks the block entity changed so the chunk gets
 * saved. Box changes are covered by the handler's onContentsChanged hook. Readers return copies,
 * so callers cannot edit the internal maps. saveAdditional and loadAdditional round-trip
 * everything through NBT keyed by id and UUID strings, dropping non-positive counts and
 * unparseable keys.
 */
package com.lorrovia.myorderliness.common.register.blocks.ammodepot;

import com.lorrovia.myorderliness.common.register.ModBlockEntities;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 弹药仓的方块实体，保存四份状态：
 * <ul>
 *   <li>一个 {@link #SLOT_BOX 单箱槽}，只接受 {@code military_ammo_box}，上限 1 个。</li>
 *   <li>配额 {@link #quota}。</li>
 *   <li>按弹药 id 记数的库存 {@link #stock}。</li>
 *   <li>每名玩家保存的选择 {@link #selections}。</li>
 * </ul>
 */
public class AmmoDepotBlockEntity extends BlockEntity {
    /** 箱槽下标。 */
    public static final int SLOT_BOX = 0;

    /**
     * The slot accepts only non-empty military ammo boxes and holds at most one item.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return !stack.isEmpty() && stack.is(ModItems.MILITARY_AMMO_BOX.get());
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Routes slot edits, including setBox, takeBox and clearAll, into the block entity's
            // save marking.
            setChanged();
        }
    };

    /** 配额，不小于 0，累加时封顶于 Integer.MAX_VALUE。 */
    private int quota;

    /** 弹药 id → 数量，保持插入顺序。 */
    private final Map<ResourceLocation, Integer> stock = new LinkedHashMap<>();

    /** 玩家 UUID → (弹药 id → 数量) 的已保存选择。 */
    private final Map<UUID, Map<ResourceLocation, Integer>> selections = new HashMap<>();

    public AmmoDepotBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AMMO_DEPOT.get(), pos, state);
    }

    public ItemStackHandler inventory() {
        return this.inventory;
    }

    public ItemStack boxStack() {
        return this.inventory.getStackInSlot(SLOT_BOX);
    }

    public boolean hasBox() {
        return !this.boxStack().isEmpty();
    }

    /** 有配额、有箱或有库存时为真。 */
    public boolean hasContent() {
        // A saved player selection alone does not count as content.
        return this.quota > 0 || this.hasBox() || !this.stock.isEmpty();
    }

    /** 直接放入箱子；null 视为清空。 */
    public void setBox(ItemStack stack) {
        this.inventory.setStackInSlot(SLOT_BOX, stack == null ? ItemStack.EMPTY : stack);
    }

    /** 取出箱子并清空箱槽。 */
    public ItemStack takeBox() {
        // Reads the stack before clearing the slot. An empty slot returns ItemStack.EMPTY.
        ItemStack out = this.inventory.getStackInSlot(SLOT_BOX);
        this.inventory.setStackInSlot(SLOT_BOX, ItemStack.EMPTY);
        return out;
    }

    public int quota() {
        return this.quota;
    }

    public void addQuota(int n) {
        if (n <= 0) return;
        // The sum is taken in long so it cannot wrap: with a quota of MAX_VALUE - 5, adding 10
        // gives MAX_VALUE.
        this.quota = (int) Math.min((long) Integer.MAX_VALUE, (long) this.quota + n);
        this.setChanged();
    }

    public void setQuota(int n) {
        // Negative input is clamped to 0.
        this.quota = Math.max(0, n);
        this.setChanged();
    }

    /** 指定弹药 id 的库存数；未知或 null 时为 0。 */
    public int stockOf(ResourceLocation id) {
        if (id == null) return 0;
        Integer n = this.stock.get(id);
        // Clamping hides any negative value that might be stored.
        return n == null ? 0 : Math.max(0, n);
    }

    /** 增加库存，封顶于 Integer.MAX_VALUE。 */
    public void addStock(ResourceLocation id, int n) {
        if (id == null || n <= 0) return;
        // Widened to long for the same overflow cap used in addQuota.
        long sum = (long) this.stockOf(id) + n;
        this.stock.put(id, (int) Math.min((long) Integer.MAX_VALUE, sum));
        this.setChanged();
    }

    /** 取出至多 n 个库存，返回实际取出的数量。 */
    public int takeStock(ResourceLocation id, int n) {
        if (id == null || n <= 0) return 0;
        int have = this.stockOf(id);
        // With 10 stored, taking 4 leaves 6 and returns 4. Asking for 15 takes all 10 and removes
        // the entry, so the map never keeps zero counts and stockIsEmpty stays accurate.
        int take = Math.min(have, n);
        if (take <= 0) return 0;
        if (take >= have) this.stock.remove(id);
        else this.stock.put(id, have - take);
        this.setChanged();
        return take;
    }

    /** 库存的有序副本。 */
    public Map<ResourceLocation, Integer> stockSnapshot() {
        // The copy keeps insertion order, and edits to it do not reach the stock.
        return new LinkedHashMap<>(this.stock);
    }

    public boolean stockIsEmpty() {
        return this.stock.isEmpty();
    }

    /** 该玩家已保存选择的副本；没有时为空映射。 */
    public Map<ResourceLocation, Integer> selectionOf(UUID playerId) {
        Map<ResourceLocation, Integer> saved = playerId == null ? null : this.selections.get(playerId);
        // When nothing is saved, the result is immutable; otherwise it is a mutable copy.
        return saved == null ? Map.of() : new LinkedHashMap<>(saved);
    }
    /** 保存该玩家的选择；null 或空选择会删除已有记录。 */
    public void setSelection(UUID playerId, Map<ResourceLocation, Integer> selection) {
        if (playerId == null) return;
        if (selection == null || selection.isEmpty()) {
            // Marks the entity changed only when a record was actually removed.
            if (this.selections.remove(playerId) != null) this.setChanged();
        } else {
            // Copies the input so the caller's later edits cannot reach the stored selection.
            this.selections.put(playerId, new LinkedHashMap<>(selection));
            this.setChanged();
        }
    }

    /** 清空箱子、配额、库存与全部选择。 */
    public void clearAll() {
        this.inventory.setStackInSlot(SLOT_BOX, ItemStack.EMPTY);
        this.quota = 0;
        this.stock.clear();
        this.selections.clear();
        this.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // "Box" holds the handler's own serialized form.
        tag.put("Box", this.inventory.serializeNBT(registries));
        tag.putInt("Quota", this.quota);
        // 以 id 字符串为键，跳过空或非正条目。
        CompoundTag stockOut = new CompoundTag();
        for (Map.Entry<ResourceLocation, Integer> e : this.stock.entrySet()) {
            // Applies the same positivity rule that stockOf and takeStock keep in memory.
            if (e.getKey() == null || e.getValue() == null || e.getValue() <= 0) continue;
            stockOut.putInt(e.getKey().toString(), e.getValue());
        }
        tag.put("Stock", stockOut);
        // 以玩家 UUID 字符串为键，跳过空选择。
        CompoundTag selected = new CompoundTag();
        for (Map.Entry<UUID, Map<ResourceLocation, Integer>> e : this.selections.entrySet()) {
            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
            CompoundTag one = new CompoundTag();
            for (Map.Entry<ResourceLocation, Integer> q : e.getValue().entrySet()) {
                if (q.getKey() == null || q.getValue() == null || q.getValue() <= 0) continue;
                one.putInt(q.getKey().toString(), q.getValue());
            }
            // A player whose entries are all non-positive is left out entirely.
            if (!one.isEmpty()) selected.put(e.getKey().toString(), one);
        }
        tag.put("Selections", selected);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a "Box" tag, the slot keeps whatever it already held.
        if (tag.contains("Box")) this.inventory.deserializeNBT(registries, tag.getCompound("Box"));
        // A missing "Quota" reads as 0.
        this.quota = tag.getInt("Quota");
        // Clears first so entries from earlier state do not survive a reload.
        this.stock.clear();
        // getCompound returns an empty tag when the key is absent, so the loop then does nothing.
        CompoundTag stockIn = tag.getCompound("Stock");
        for (String ammoKey : stockIn.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(ammoKey);
            int n = stockIn.getInt(ammoKey);
            if (id == null || n <= 0) continue; // 无效 id 或非正数量直接跳过。
            this.stock.put(id, n);
        }
        this.selections.clear();
        CompoundTag selectionsIn = tag.getCompound("Selections");
        for (String key : selectionsIn.getAllKeys()) {
            UUID playerId;
            // A key that is not a valid UUID skips that whole player.
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            CompoundTag one = selectionsIn.getCompound(key);
            Map<ResourceLocation, Integer> sel = new LinkedHashMap<>();
            for (String ammoKey : one.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(ammoKey);
                int n = one.getInt(ammoKey);
                if (id != null && n > 0) sel.put(id, n);
            }
            // Empty selections are not stored, which matches setSelection deleting them.
            if (!sel.isEmpty()) this.selections.put(playerId, sel);
        }
    }
}
