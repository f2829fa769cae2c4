/*
 * Builds the set of items a gun library may store, once and lazily, by walking the Superb Warfare
 * gun registry entries and skipping placeholder paths. It caches the result as an immutable item
 * list plus an immutable id set. allGuns, gunIds and isGunItem call ensureBuilt before reading the
 * cache, so the first of them to run fills it. Membership is tested by looking up the item's
 * registry key in the id set. resolveOrNull and the helpers at the end read only the registry or
 * the item's class, never the cache.
 */
package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * 记录/校验一台 Gun Library 能存什么 —— 即 Super Warfare 注册表 ModItems.GUNS 中的枪械,
 * 去掉占位条目. 结果在首次使用时构建并缓存.
 */
public final class GunLibraryData {

    /**
     * Namespace that isSuperbWarfareItem compares against an item's registry key.
     */
    public static final String SW_NAMESPACE = "superbwarfare";

    /** 白名单里不该存进 library 的占位条目 (按 path 排除). */
    private static final java.util.Set<String> EXCLUDED_PATHS = java.util.Set.of("vehicle_gun", "empty_gun");

    /**
     * Null until ensureBuilt finishes, so it doubles as the "already built" flag; ids is filled in
     * the same pass and always matches it.
     */
    private static List<Item> items;
    private static Set<ResourceLocation> ids;

    private GunLibraryData() {}

    /** 该 library 允许存放的所有 SW 枪械 (只读快照). */
    public static List<Item> allGuns() {
        ensureBuilt();
        return items;
    }

    /** 对应的 registry key 快照. */
    public static Set<ResourceLocation> gunIds() {
        ensureBuilt();
        return ids;
    }

    /** 该物品是否能存进 library —— 即属于 SW 白名单枪械. */
    public static boolean isGunItem(Item item) {
        if (item == null) return false;
        ensureBuilt();
        // Only keys collected by ensureBuilt match, so an excluded placeholder returns false even
        // though it sits in the same registry.
        return ids.contains(BuiltInRegistries.ITEM.getKey(item));
    }

    public static boolean isGunStack(ItemStack stack) {
        return stack != null && !stack.isEmpty() && isGunItem(stack.getItem());
    }

    /** 按 id 解析; 不是可存的枪则为 null. */
    public static Item itemById(ResourceLocation id) {
        if (id == null) return null;
        // An unknown id resolves to the registry's default entry instead of null; that entry is
        // not in the id set, so isGunItem rejects it and the method returns null.
        Item i = BuiltInRegistries.ITEM.get(id);
        return isGunItem(i) ? i : null;
    }

    /** 仅按 id 取 registry 物品, 不要求可存; 未注册则为 null. */
    public static Item resolveOrNull(ResourceLocation id) {
        // The containsKey guard is needed because get on an unregistered id would return the
        // default item instead of null.
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    /**
     * Synchronized so two first callers cannot both build the cache; later calls return at the
     * null check.
     */
    private static synchronized void ensureBuilt() {
        if (items != null) return;
        final List<Item> out = new ArrayList<>();
        final Set<ResourceLocation> sid = new HashSet<>();
        // 镜像 SW 自身的枪械清单: 排除占位 vehicle_gun/empty_gun, 其余 .get() 解析.
        for (DeferredHolder<Item, ? extends Item> h : ModItems.GUNS.getEntries()) {
            ResourceLocation rid = h.getId();
            // Excluded entries are matched on path only, e.g. superbwarfare:empty_gun has path
            // "empty_gun" and is skipped.
            if (rid == null || EXCLUDED_PATHS.contains(rid.getPath())) continue;
            Item item = h.get();
            if (item == null) continue;
            out.add(item);
            sid.add(rid);
        }
        // Immutable copies, so callers of allGuns and gunIds cannot modify the cache.
        items = List.copyOf(out);
        ids = Set.copyOf(sid);
    }

    // ---- 判定 helper ----

    public static ResourceLocation idOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public static boolean isSuperbWarfareItem(Item item) {
        if (item == null) return false;
        ResourceLocation id = idOf(item);
        // Tests the namespace only, so any item registered under superbwarfare passes, gun or not.
        return SW_NAMESPACE.equals(id.getNamespace());
    }

    public static boolean isAnyGunItem(Item item) {
        // A pure type check, independent of the whitelist and of the excluded placeholders.
        return item instanceof GunItem;
    }
}
