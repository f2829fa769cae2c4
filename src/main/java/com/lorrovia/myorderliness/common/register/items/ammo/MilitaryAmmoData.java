/*
 * Builds, once and on first use, a whitelist of ammunition items from SuperbWarfare's ammo
 * registry, and answers lookups against it. Lookups cover membership by item, stack or id, rounds
 * per item, and grouping by category. Both cached collections are filled together under a lock the
 * first time a whitelist query runs, and they are immutable afterwards.
 */
package com.lorrovia.myorderliness.common.register.items.ammo;

import com.atsuishio.superbwarfare.data.gun.Ammo;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.item.ammo.AmmoSupplierItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * 军用弹药箱的<strong>弹药枚举与分类</strong>。
 *
 * <p>自动收录的弹药白名单（无需手动登记）规则：
 * <ol>
 *   <li>来源 = {@link ModItems#AMMO}（SW 自家 DeferredRegister）。</li>
 *   <li>排除弹药箱本身（{@code creative_ammo_box} / {@code ammo_box}），它们虽属 {@link ModItems#AMMO}，但不是弹药。</li>
 *   <li>枚举在首次访问时构建一次并缓存（不可变快照），之后不再重建。</li>
 * </ol>
 *
 * <p>白名单只含 SW 的弹药，不含其它 mod。
 */
public final class MilitaryAmmoData {
    /** SuperbWarfare 命名空间。 */
    public static final String SW_NAMESPACE = "superbwarfare";

    /** 来源注册表内的非弹药路径。 */
    private static final Set<String> EXCLUDED_PATHS = Set.of("creative_ammo_box", "ammo_box");

    /** 快照缓存：首次访问时按注册构建，之后只读。 */
    private static List<Item> items;
    /**
     * Stays null until ensureBuilt runs; items being null is the only sign that nothing is built
     * yet.
     */
    private static Set<ResourceLocation> ids;

    private MilitaryAmmoData() {
    }

    // ── 弹药枚举 / 分类 ───────────────────────────

    /** 全部弹药物品（注册序，不可变）。 */
    public static List<Item> allAmmo() {
        ensureBuilt();
        return items;
    }

    /** 全部弹药 id（不可变集合）。 */
    public static Set<ResourceLocation> ammoIds() {
        ensureBuilt();
        return ids;
    }

    /** 是否为弹药物品。 */
    public static boolean isAmmoItem(Item item) {
        if (item == null) {
            return false;
        }
        ensureBuilt();
        // Membership is tested by registry id, so an item is matched through its key.
        return ids.contains(BuiltInRegistries.ITEM.getKey(item));
    }

    /** 是否为弹药物品（栈）。 */
    public static boolean isAmmoStack(ItemStack stack) {
        return stack != null && !stack.isEmpty() && isAmmoItem(stack.getItem());
    }

    /** 由 id 解析弹药物品；不在白名单 / 不存在返回 {@code null}。 */
    public static Item itemById(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        // Whatever the registry returns for an id, only whitelisted items pass, so unknown ids
        // yield null.
        Item item = BuiltInRegistries.ITEM.get(id);
        return isAmmoItem(item) ? item : null;
    }

    /**
     * 由 id 解析<b>注册表内</b>任意物品，不存在返回 {@code null}。不做白名单过滤。
     */
    public static Item resolveOrNull(ResourceLocation id) {
        // The containsKey check comes first, so an absent id returns null instead of the item
        // registry's default entry.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return null;
        }
        return BuiltInRegistries.ITEM.get(id);
    }

    /** 弹药物品的注册 id。 */
    public static ResourceLocation idOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    /**
     * 1 个弹药物品能加入武器的子弹数：取 {@link AmmoSupplierItem#getAmmoToAdd()}，至少为 1；
     * 非 supplier 返回 1。
     */
    public static int ammoToAdd(Item item) {
        if (item instanceof AmmoSupplierItem supplier) {
            // A supplier reporting zero or a negative amount still counts as one round, so
            // weighted counts never drop to zero for stored items.
            return Math.max(1, supplier.getAmmoToAdd());
        }
        return 1;
    }

    /** 弹药物品的 {@link Ammo} 分类（非 supplier 返回 null）。 */
    public static Ammo typeOf(Item item) {
        if (item instanceof AmmoSupplierItem supplier) {
            return supplier.getType();
        }
        return null;
    }

    /** 指定分类下的全部弹药物品，按 {@link #ammoToAdd} 升序。 */
    public static List<Item> idsForType(Ammo type) {
        if (type == null) {
            // A null category matches nothing; non-supplier items have a null type and so never
            // appear in any list here.
            return List.of();
        }
        List<Item> out = new ArrayList<>();
        for (Item item : allAmmo()) {
            if (typeOf(item) == type) {
                out.add(item);
            }
        }
        // List.sort is stable, so items with equal rounds keep registry order; each call returns a
        // new mutable list.
        out.sort(Comparator.comparingInt(MilitaryAmmoData::ammoToAdd));
        return out;
    }

    // ── 构建（首次访问，之后只读）──────────────────────────

    private static synchronized void ensureBuilt() {
        // Checking items alone is enough, because both fields are assigned together inside this
        // synchronized method.
        if (items != null) {
            return;
        }
        List<Item> list = new ArrayList<>();
        Set<ResourceLocation> idSet = new HashSet<>();
        for (DeferredHolder<Item, ? extends Item> holder : ModItems.AMMO.getEntries()) {
            ResourceLocation id = holder.getId();
            // Entries with no id, or whose path names an ammo box, are skipped.
            if (id == null || EXCLUDED_PATHS.contains(id.getPath())) {
                continue;                                            // 排除弹药箱
            }
            Item item = holder.get();
            if (item == null) {
                continue;
            }
            list.add(item);
            idSet.add(id);
        }
        // Immutable copies, so callers of allAmmo and ammoIds cannot change the cache.
        items = List.copyOf(list);
        ids = Set.copyOf(idSet);
    }
}
