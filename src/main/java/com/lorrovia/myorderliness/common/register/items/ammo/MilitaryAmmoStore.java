/*
 * Keeps per-item ammunition counts inside a military ammo box stack's custom data, as an "Ammo"
 * compound that maps item id strings to ints, and draws on those counts to feed guns. findBox
 * locates the first box in an item handler or in an entity's item-handler capability, and read
 * turns the compound into a map holding only positive counts. The writers (add, set, remove,
 * clear) all go through CustomData.update. The two cover methods first total what matches and only
 * then deduct, so a shortfall leaves the box untouched. Counts become rounds by multiplying by
 * MilitaryAmmoData.ammoToAdd.
 */
package com.lorrovia.myorderliness.common.register.items.ammo;

import com.lorrovia.myorderliness.common.register.ModItems;
import com.atsuishio.superbwarfare.data.gun.Ammo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * 军用弹药箱的存取与供弹逻辑。
 *
 * <p>弹药箱数据存放在自身的 {@link DataComponents#CUSTOM_DATA} 组件下：
 * <pre>{@code { "Ammo": { "<id1>": <n>, "<id2>": <n>, ... } } }</pre>
 *
 * <p>物品处理器中没有弹药箱时 {@link #findBox} 返回 {@code null}，各查询/扣除方法返回 0 或 {@code false}。
 *
 * <p>同种弹药既能只用物品计数、也能转为子弹数（{@link MilitaryAmmoData#ammoToAdd}）。
 */
public final class MilitaryAmmoStore {

    /** 自定义数据中存放弹药映射的 NBT 键。 */
    private static final String KEY_AMMO = "Ammo";

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private MilitaryAmmoStore() {
    }

    // ======================= 弹药箱定位 =======================

    /**
     * 在给定物品处理器中寻找第一个弹药箱。
     *
     * @param handler 物品处理器（如实体的 {@code ItemHandler.ENTITY} 能力）；可为 {@code null}
     * @return 找到的弹药箱堆（直接持有，可就地读写其自定义数据）；无则返回 {@code null}
     */
    @Nullable
    public static ItemStack findBox(@Nullable IItemHandler handler) {
        if (handler == null) {
            return null;
        }
        // The box item is fetched from its registry holder on every call.
        Item boxItem = ModItems.MILITARY_AMMO_BOX.get();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            // The first matching slot wins, so any further boxes in the handler are never read or
            // changed.
            if (!stack.isEmpty() && stack.is(boxItem)) {
                return stack;
            }
        }
        return null;
    }

    /** {@link #findBox(IItemHandler)} 的实体便捷重载；无 {@code ItemHandler.ENTITY} 能力时返回 {@code null}。 */
    @Nullable
    public static ItemStack findBox(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        return findBox(entity.getCapability(Capabilities.ItemHandler.ENTITY));
    }

    // ======================= 读取 =======================

    /** 弹药箱内各映射的物品存量（仅 {@code count > 0} 的条目）。 */
    public static Map<ResourceLocation, Integer> read(ItemStack box) {
        Map<ResourceLocation, Integer> out = new LinkedHashMap<>();
        // getCompound yields a fresh empty tag when "Ammo" is absent, so a box with no data reads
        // as an empty map.
        CompoundTag ammo = dataOf(box).getCompound(KEY_AMMO);
        for (String key : ammo.getAllKeys()) {
            // Keys that do not parse as resource locations are skipped but stay in the stored
            // data.
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) {
                continue;
            }
            // getInt gives 0 for a missing or non-int entry, so zero, negative and malformed
            // entries are all dropped here. The LinkedHashMap keeps the order in which getAllKeys
            // produced them.
            int n = ammo.getInt(key);
            if (n > 0) {
                out.put(id, n);
            }
        }
        return out;
    }

    /** 弹药箱内某映射的存量；箱子/映射无效时为 0。 */
    public static int countOf(ItemStack box, ResourceLocation id) {
        if (box == null || id == null) {
            return 0;
        }
        // Clamping matches read, which ignores negative entries; for example a stored -2 reports
        // 0.
        return Math.max(0, dataOf(box).getCompound(KEY_AMMO).getInt(id.toString()));
    }

    /** 弹药箱内全部物品总数量（所有映射累加）。 */
    public static int totalItems(ItemStack box) {
        int sum = 0;
        for (int n : read(box).values()) {
            sum += n;
        }
        return sum;
    }

    /** 弹药箱内全部物品折算的"子弹总数"（每个映射的数量 × 单个可供弹数）。 */
    public static int totalRounds(ItemStack box) {
        int sum = 0;
        for (Map.Entry<ResourceLocation, Integer> e : read(box).entrySet()) {
            // Ids whose item cannot be resolved add nothing. For example, 3 items worth 30 rounds
            // each plus 2 worth 10 each give 110.
            Item item = MilitaryAmmoData.resolveOrNull(e.getKey());
            if (item != null) {
                sum += e.getValue() * MilitaryAmmoData.ammoToAdd(item);
            }
        }
        return sum;
    }

    /** 弹药箱内所有映射存量均为 0（空箱）。 */
    public static boolean isEmpty(ItemStack box) {
        // A null or empty stack counts as an empty box, as does one with only non-positive
        // entries.
        return box == null || box.isEmpty() || read(box).isEmpty();
    }

    // ======================= 写入 =======================

    /** 给弹药箱内某映射 +{@code n}。{@code n <= 0} 或箱子无效时无操作。 */
    public static void add(ItemStack box, ResourceLocation id, int n) {
        if (box == null || id == null || n <= 0) {
            return;
        }
        // The missing-key case again starts from a detached empty compound, which is why the
        // result is put back under KEY_AMMO before the update writes the component. For example, a
        // stored 5 plus n=3 becomes 8.
        CustomData.update(DataComponents.CUSTOM_DATA, box, tag -> {
            CompoundTag ammo = tag.getCompound(KEY_AMMO);
            ammo.putInt(id.toString(), ammo.getInt(id.toString()) + n);
            tag.put(KEY_AMMO, ammo);
        });
    }

    /**
     * 扣除弹药箱内某映射的物品存量。
     *
     * @return 是否足够并扣除成功；不足则不扣除并返回 {@code false}
     */
    public static boolean remove(ItemStack box, ResourceLocation id, int n) {
        if (box == null || id == null || n <= 0) {
            return false;
        }
        // The amount is checked before anything is written, so a request for 7 against 5 leaves
        // the count at 5.
        int cur = countOf(box, id);
        if (cur < n) {
            return false;
        }
        set(box, id, cur - n);
        return true;
    }

    /** 直接设定某映射存量（{@code n <= 0} 即移除该映射）。 */
    public static void set(ItemStack box, ResourceLocation id, int n) {
        if (box == null || id == null) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, box, tag -> {
            CompoundTag ammo = tag.getCompound(KEY_AMMO);
            // A non-positive target deletes the key rather than storing 0, so no zero entries pile
            // up in the data.
            if (n <= 0) {
                ammo.remove(id.toString());
            } else {
                ammo.putInt(id.toString(), n);
            }
            tag.put(KEY_AMMO, ammo);
        });
    }

    /** 清空弹药箱（移除全部弹药映射）。 */
    public static void clear(ItemStack box) {
        if (box == null || box.isEmpty()) {
            return;
        }
        // Only the "Ammo" key is removed; any other custom data on the box is kept.
        CustomData.update(DataComponents.CUSTOM_DATA, box, tag -> tag.remove(KEY_AMMO));
    }

    // ======================= 供弹 / 扣除 =======================

    /**
     * 弹药箱内满足 {@code predicate} 的物品总数量。
     *
     * @param handler   含弹药箱的物品处理器
     * @param predicate 匹配判定；按映射的物品重建后测试
     * @return 匹配的存量；无箱子或 {@code predicate} 为 {@code null} 时为 0
     */
    public static int boxItemCount(@Nullable IItemHandler handler, Predicate<ItemStack> predicate) {
        ItemStack box = findBox(handler);
        if (box == null || predicate == null) {
            return 0;
        }
        int sum = 0;
        for (Map.Entry<ResourceLocation, Integer> e : read(box).entrySet()) {
            Item item = MilitaryAmmoData.resolveOrNull(e.getKey());
            // The predicate tests a fresh one-item stack of the mapped item, so it sees no
            // components the box data might describe.
            if (item != null && predicate.test(new ItemStack(item))) {
                sum += e.getValue();
            }
        }
        return sum;
    }

    /**
     * 弹药箱内某弹药类型折算的"子弹总数"。
     *
     * @return 该类型子弹总数；无箱子/类型为 null 时为 0
     */
    public static int boxRounds(@Nullable IItemHandler handler, Ammo type) {
        ItemStack box = findBox(handler);
        if (box == null || type == null) {
            return 0;
        }
        int sum = 0;
        for (Map.Entry<ResourceLocation, Integer> e : read(box).entrySet()) {
            Item item = MilitaryAmmoData.resolveOrNull(e.getKey());
            // Ammo types are compared by reference.
            if (item != null && MilitaryAmmoData.typeOf(item) == type) {
                sum += e.getValue() * MilitaryAmmoData.ammoToAdd(item);
            }
        }
        return sum;
    }

    /**
     * 从弹药箱扣除 {@code want} 个满足 {@code predicate} 的物品。存量不足时不扣除。
     * 按映射逐个扣减，仅修改真实箱子（由 {@link #findBox} 持有引用获得）。
     *
     * @return 是否足够并扣除成功
     */
    public static boolean coverItems(IItemHandler handler, Predicate<ItemStack> predicate, int want) {
        if (handler == null || predicate == null || want <= 0) {
            return false;
        }
        ItemStack box = findBox(handler);
        if (box == null) {
            return false;
        }
        // Iterating this snapshot stays correct because each entry is deducted at most once and
        // the snapshot's count is its value before any deduction.
        Map<ResourceLocation, Integer> stored = read(box);
        if (stored.isEmpty()) {
            return false;
        }
        // This first pass only sums; nothing is written until the total is known to cover want,
        // which makes the call all-or-nothing.
        int available = 0;
        for (Map.Entry<ResourceLocation, Integer> e : stored.entrySet()) {
            Item item = MilitaryAmmoData.resolveOrNull(e.getKey());
            if (item != null && predicate.test(new ItemStack(item))) {
                available += e.getValue();
            }
        }
        if (available < want) {
            return false;
        }
        int remaining = want;
        for (Map.Entry<ResourceLocation, Integer> e : stored.entrySet()) {
            if (remaining <= 0) {
                break;
            }
            Item item = MilitaryAmmoData.resolveOrNull(e.getKey());
            if (item == null || !predicate.test(new ItemStack(item))) {
                continue;
            }
            // Entries are drained in map order. For example, with want 10 and matching entries A=4
            // and B=20, A is taken to 0 and removed, then B drops to 14.
            int take = Math.min(e.getValue(), remaining);
            remove(box, e.getKey(), take);
            remaining -= take;
        }
        return true;
    }

    /**
     * 从弹药箱扣除同类型的物品，使其总子弹数至少满足 {@code wantRounds}。子弹总数不足时不扣除。
     *
     * @return 是否足够并扣除成功
     */
    public static boolean coverRounds(IItemHandler handler, Ammo type, int wantRounds) {
        if (handler == null || type == null || wantRounds <= 0) {
            return false;
        }
        ItemStack box = findBox(handler);
        if (box == null) {
            return false;
        }
        Map<ResourceLocation, Integer> stored = read(box);
        if (stored.isEmpty()) {
            return false;
        }
        // The same all-or-nothing check as coverItems, but in rounds rather than items.
        int available = 0;
        for (Map.Entry<ResourceLocation, Integer> e : stored.entrySet()) {
            Item item = MilitaryAmmoData.resolveOrNull(e.getKey());
            if (item != null && MilitaryAmmoData.typeOf(item) == type) {
                available += e.getValue() * MilitaryAmmoData.ammoToAdd(item);
            }
        }
        if (available < wantRounds) {
            return false;
        }
        int remainingRounds = wantRounds;
        // Deduction follows the order of idsForType, not the box's order, and each item's count is
        // read back from the box through idOf.
        for (Item item : MilitaryAmmoData.idsForType(type)) {
            if (remainingRounds <= 0) {
                break;
            }
            ResourceLocation id = MilitaryAmmoData.idOf(item);
            int have = countOf(box, id);
            if (have <= 0) {
                continue;
            }
            int per = MilitaryAmmoData.ammoToAdd(item);
            // 向上取整：所需物品数 = ceil(剩余子弹数 / 单个供弹数)
            int take = Math.min(have, (remainingRounds + per - 1) / per);
            remove(box, id, take);
            // The last item taken can overshoot. For example, remaining 45 with per 30 and have 5
            // takes 2 items; remaining becomes -15, the loop stops, and those 15 rounds are spent.
            remainingRounds -= take * per;
        }
        return true;
    }

    // ======================= 内部工具 =======================

    /** 物品的自定义数据（无数据/无效时为空，返回副本以免误改）。 */
    private static CompoundTag dataOf(ItemStack box) {
        if (box == null || box.isEmpty()) {
            return new CompoundTag();
        }
        // copyTag hands back a separate tag, so readers can mutate it freely. Writes therefore
        // have to go through CustomData.update to reach the stack.
        return box.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
