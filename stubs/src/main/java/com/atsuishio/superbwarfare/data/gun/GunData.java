// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.Map;
import java.util.WeakHashMap;

import com.atsuishio.superbwarfare.data.StringOrVec3;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GunData {
    private static final Map<ItemStack, GunData> CACHE = new WeakHashMap<>();
    private static final String TAG = "GunData";
    private static final double RANGE = 256.0;
    private static final ResourceKey<DamageType> GUNFIRE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("superbwarfare", "gunfire"));

    public static class IntValue {
        private int value;

        public int get() { return value; }

        public void set(int value) { this.value = value; }
    }

    public static class BoolValue {
        private boolean value;

        public boolean get() { return value; }

        public void set(boolean value) { this.value = value; }
    }

    public static class Bolt {
        public final BoolValue needed = new BoolValue();
        public final IntValue actionTimer = new IntValue();
    }

    private final ItemStack stack;
    public final IntValue ammo = new IntValue();
    public final IntValue selectedAmmoType = new IntValue();
    public final IntValue backupAmmoCount = new IntValue();
    private final IntValue reloadTimer = new IntValue();
    public final Bolt bolt = new Bolt();
    private StringOrVec3 fireDirection = new StringOrVec3("Default");
    private boolean useBackpackAmmo;
    private com.google.gson.JsonObject props;

    public GunData(ItemStack stack) {
        this.stack = stack;
        if (stack == null) return;
        if (stack.getItem() instanceof com.atsuishio.superbwarfare.item.gun.GunItem gun) props = gun.properties();
        int[] v = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe().getIntArray(TAG);
        if (v.length < 6) return;
        ammo.set(v[0]);
        selectedAmmoType.set(v[1]);
        backupAmmoCount.set(v[2]);
        reloadTimer.set(v[3]);
        bolt.needed.set(v[4] != 0);
        bolt.actionTimer.set(v[5]);
    }

    /** A vehicle weapon's data, fired in the given direction. */
    public static GunData vehicleWeapon(String fireDirection) {
        GunData data = new GunData((ItemStack) null);
        data.fireDirection = new StringOrVec3(fireDirection);
        return data;
    }

    public static GunData from(ItemStack stack) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(stack, GunData::new);
        }
    }

    /** A vehicle weapon's gun data, its properties read from the vehicle's data. */
    public static GunData ofWeapon(com.google.gson.JsonObject props) {
        GunData gun = new GunData((ItemStack) null);
        gun.props = props;
        if (props != null && props.has("FireDirection")) gun.fireDirection = new StringOrVec3(props.get("FireDirection").getAsString());
        return gun;
    }

    /**
     * A weapon with AmmoType entries (one object or an array) has one consumer per entry, taking its Ammo item, and the
     * selected entry's Override values come before the weapon's own.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(GunProp<T, ?> prop) {
        com.google.gson.JsonElement types = props == null ? null : props.get("AmmoType");
        if (prop == GunProp.AMMO_CONSUMER && types != null) {
            java.util.List<AmmoConsumer> consumers = new java.util.ArrayList<>();
            for (var e : types.isJsonArray() ? types.getAsJsonArray().asList() : java.util.List.of(types))
                consumers.add(new AmmoConsumer(null, e.getAsJsonObject().get("Ammo").getAsString()));
            return (T) consumers;
        }
        com.google.gson.JsonElement v = props == null ? null : props.get(prop.name);
        if (prop == GunProp.AMMO_CONSUMER && v != null && v.isJsonArray()) {
            java.util.List<AmmoConsumer> consumers = new java.util.ArrayList<>();
            for (var e : v.getAsJsonArray()) consumers.add(new AmmoConsumer(Ammo.valueOf(e.getAsString().toUpperCase(java.util.Locale.ROOT)), null));
            return (T) consumers;
        }
        int i = selectedAmmoType.get();
        com.google.gson.JsonElement entry = types == null ? null : types.isJsonArray() ? (i >= 0 && i < types.getAsJsonArray().size() ? types.getAsJsonArray().get(i) : null) : i == 0 ? types : null;
        com.google.gson.JsonElement override = entry != null && entry.isJsonObject() ? entry.getAsJsonObject().get("Override") : null;
        if (override != null && override.isJsonObject() && override.getAsJsonObject().has(prop.name)) v = override.getAsJsonObject().get(prop.name);
        if (v == null || !v.isJsonPrimitive()) return prop.defaultValue;
        if (prop == GunProp.PROJECTILE) return (T) new ProjectileInfo(v.getAsString());
        Object d = prop.defaultValue;
        return (T) (d instanceof Double ? (Object) v.getAsDouble() : d instanceof Integer ? (Object) v.getAsInt() : d instanceof Boolean ? (Object) v.getAsBoolean() : d);
    }

    public StringOrVec3 fireDirection() { return fireDirection; }

    public boolean useBackpackAmmo() { return useBackpackAmmo; }

    public boolean reloading() { return reloadTimer.get() > 0; }

    public int countBackupAmmo(Entity supplier) {
        var consumers = get(GunProp.AMMO_CONSUMER);
        int i = selectedAmmoType.get();
        return i >= 0 && i < consumers.size() ? consumers.get(i).count(this, supplier) : 0;
    }

    /** Takes up to count rounds of the selected ammo from the supplier; returns how many it took. */
    private int consumeBackupAmmo(Entity supplier, int count) {
        var consumers = get(GunProp.AMMO_CONSUMER);
        int i = selectedAmmoType.get();
        return count <= 0 || i < 0 || i >= consumers.size() ? 0 : consumers.get(i).consume(this, supplier, count);
    }

    public boolean hasBackupAmmo(Entity supplier) { return countBackupAmmo(supplier) > 0; }

    public boolean hasEnoughAmmoToShoot(Entity shooter) {
        int cost = get(GunProp.AMMO_COST_PER_SHOOT);
        return useBackpackAmmo ? countBackupAmmo(shooter) >= cost : ammo.get() >= cost;
    }

    public boolean canShoot(Entity shooter) {
        return !reloading() && !bolt.needed.get() && bolt.actionTimer.get() <= 0 && hasEnoughAmmoToShoot(shooter);
    }

    public boolean shouldStartReloading(Entity supplier) {
        return !useBackpackAmmo && !reloading() && ammo.get() < get(GunProp.MAGAZINE) && hasBackupAmmo(supplier);
    }

    /**
     * Reloading lasts a single tick in this stub: the next tick call fills the magazine from
     * backup ammo, whereas Superb Warfare's guns take their reload time.
     */
    public void startReload() { reloadTimer.set(1); save(); }

    public boolean shouldStartBolt() { return bolt.needed.get() && bolt.actionTimer.get() <= 0; }

    public void startBolt() { bolt.actionTimer.set(Math.max(1, get(GunProp.BOLT_ACTION_TIME))); save(); }

    public void changeAmmoConsumer(int index, Entity supplier) {
        if (index == selectedAmmoType.get()) return;
        selectedAmmoType.set(index);
        ammo.set(0);
        save();
    }

    public void tick(Entity shooter, boolean selected) {
        if (bolt.actionTimer.get() > 0) {
            bolt.actionTimer.set(bolt.actionTimer.get() - 1);
            if (bolt.actionTimer.get() == 0) bolt.needed.set(false);
        }
        if (reloadTimer.get() > 0) {
            reloadTimer.set(reloadTimer.get() - 1);
            if (reloadTimer.get() == 0) ammo.set(ammo.get() + consumeBackupAmmo(shooter, get(GunProp.MAGAZINE) - ammo.get()));
        }
        save();
    }

    /** Spends the rounds; the shot flies RANGE blocks from the shooting position along its direction, spread by the spread, and the first living entity in front of any block takes the gun's Damage from the shooter. */
    public void shoot(ShootParameters parameters) {
        ammo.set(Math.max(0, ammo.get() - get(GunProp.AMMO_COST_PER_SHOOT)));
        if (get(GunProp.BOLT_ACTION_TIME) > 0) bolt.needed.set(true);
        save();
        if (parameters == null || parameters.level() == null) return;
        Entity shooter = parameters.shooter();
        var random = shooter.getRandom();
        double s = 0.0172275 * parameters.spread();
        Vec3 from = parameters.shootPosition(), to = from.add(parameters.shootDirection().normalize().add(s * (random.nextDouble() - random.nextDouble()),
                s * (random.nextDouble() - random.nextDouble()), s * (random.nextDouble() - random.nextDouble())).normalize().scale(RANGE));
        // Shots in this stub are one instant ray against blocks and the nearest living entity,
        // unlike Superb Warfare, which fires projectile entities as its bullets.
        HitResult block = parameters.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        Entity struck = null;
        double best = Double.MAX_VALUE;
        for (Entity e : parameters.level().getEntities(shooter, new AABB(from, to).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && e.getRootVehicle() != shooter.getRootVehicle())) {
            var at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < best) {
                best = at.get().distanceToSqr(from);
                struck = e;
            }
        }
        if (struck != null) struck.hurt(parameters.level().damageSources().source(GUNFIRE, shooter, shooter), get(GunProp.DAMAGE).floatValue());
    }

    public GunData copy() {
        GunData c = new GunData((ItemStack) null);
        c.ammo.set(ammo.get());
        c.selectedAmmoType.set(selectedAmmoType.get());
        c.backupAmmoCount.set(backupAmmoCount.get());
        c.reloadTimer.set(reloadTimer.get());
        c.bolt.needed.set(bolt.needed.get());
        c.bolt.actionTimer.set(bolt.actionTimer.get());
        c.fireDirection = fireDirection;
        c.useBackpackAmmo = useBackpackAmmo;
        c.props = props;
        return c;
    }

    public void save() {
        if (stack == null || stack.isEmpty()) return;
        int[] v = {ammo.get(), selectedAmmoType.get(), backupAmmoCount.get(), reloadTimer.get(), bolt.needed.get() ? 1 : 0, bolt.actionTimer.get()};
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putIntArray(TAG, v));
    }
}
