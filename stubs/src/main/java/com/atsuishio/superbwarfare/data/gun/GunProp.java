// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

public final class GunProp<T, S> {
    public static final GunProp<Double, Double> DAMAGE = new GunProp<>("Damage", 0.0);
    public static final GunProp<Double, Double> EXPLOSION_DAMAGE = new GunProp<>("ExplosionDamage", 0.0);
    public static final GunProp<Double, Double> EXPLOSION_RADIUS = new GunProp<>("ExplosionRadius", 0.0);
    public static final GunProp<Boolean, Boolean> EXPLOSION_DESTROY = new GunProp<>("ExplosionDestroy", false);
    public static final GunProp<Double, Double> VELOCITY = new GunProp<>("Velocity", 0.0);
    public static final GunProp<Double, Double> GRAVITY = new GunProp<>("Gravity", 0.0);
    public static final GunProp<Integer, Integer> PROJECTILE_LIFE = new GunProp<>("ProjectileLife", 0);
    public static final GunProp<Integer, Integer> RPM = new GunProp<>("RPM", 0);
    public static final GunProp<Integer, Integer> MAGAZINE = new GunProp<>("Magazine", 0);
    public static final GunProp<Integer, Integer> SHOOT_DELAY_TIME = new GunProp<>("ShootDelayTime", 0);
    public static final GunProp<Integer, Integer> BOLT_ACTION_TIME = new GunProp<>("BoltActionTime", 0);
    public static final GunProp<Integer, Integer> AMMO_COST_PER_SHOOT = new GunProp<>("AmmoCostPerShoot", 1);
    public static final GunProp<List<AmmoConsumer>, List<AmmoConsumer>> AMMO_CONSUMER = new GunProp<>("AmmoConsumer", List.of());
    public static final GunProp<SeekWeaponInfo, SeekWeaponInfo> SEEK_WEAPON_INFO = new GunProp<>("SeekWeaponInfo", null);
    public static final GunProp<ShootPos, ShootPos> SHOOT_POS = new GunProp<>("ShootPos", new ShootPos());
    public static final GunProp<ProjectileInfo, ProjectileInfo> PROJECTILE = new GunProp<>("Projectile", new ProjectileInfo());

    public final String name;
    public final T defaultValue;

    private GunProp(String name, T defaultValue) { this.name = name; this.defaultValue = defaultValue; }
}
