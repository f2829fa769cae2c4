// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.gun;

import java.util.UUID;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

public class GunItem extends Item {
    private com.google.gson.JsonObject properties;

    public GunItem(Item.Properties properties) { super(properties); }

    /** The gun's properties, from data/superbwarfare/guns/NAME.json (empty when there is none). */
    public com.google.gson.JsonObject properties() {
        if (properties != null) return properties;
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        try (var in = id == null ? null : GunItem.class.getResourceAsStream("/data/" + id.getNamespace() + "/guns/" + id.getPath() + ".json")) {
            properties = in == null ? new com.google.gson.JsonObject() : com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return properties;
    }
    /** A sneaking player holding a gun still uses the block clicked (the mod's gun library stores the gun that way). */
    @Override
    public boolean doesSneakBypassUse(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) { return true; }

    public boolean canShoot(GunData data, Entity shooter) { return data.canShoot(shooter); }

    public void shoot(GunData data, Entity shooter, double spread, boolean zoom, UUID target) {
        if (!canShoot(data, shooter)) return;
        // A shot from the shooter's eyes where its head looks.
        float yaw = shooter instanceof net.minecraft.world.entity.LivingEntity living ? living.getYHeadRot() : shooter.getYRot();
        data.shoot(new ShootParameters(shooter, shooter, shooter.level() instanceof ServerLevel level ? level : null, shooter.getEyePosition(),
                Vec3.directionFromRotation(shooter.getXRot(), yaw), data, spread, zoom, target, null));
    }
}
