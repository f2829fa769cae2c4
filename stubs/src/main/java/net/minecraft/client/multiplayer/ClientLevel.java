// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.effects = new DimensionSpecialEffects("overworld".equals(dimension.location().getPath()) ? 192.0F : Float.NaN);
    }

    /** The sounds asked for, in order (the stand-in has no sound engine). */
    public final java.util.List<net.minecraft.sounds.SoundEvent> playedSounds = new java.util.ArrayList<>();

    @Override
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playedSounds.add(sound);
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getEntities().getAll();
    }

    private float sunCosine(float partialTick) {
        double day = (getDayTime() + partialTick) / 24000.0 - 0.25;
        day -= Math.floor(day);
        double timeOfDay = (day * 2.0 + (0.5 - Math.cos(day * Math.PI) / 2.0)) / 3.0;
        return (float) Math.cos(timeOfDay * Math.PI * 2.0);
    }

    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        float brightness = Math.clamp(sunCosine(partialTick) * 2.0F + 0.5F, 0.0F, 1.0F);
        return new Vec3(0.47 * brightness, 0.65 * brightness, 1.0 * brightness);
    }

    public Vec3 getCloudColor(float partialTick) {
        float brightness = Math.clamp(sunCosine(partialTick) * 2.0F + 0.5F, 0.0F, 1.0F) * 0.9F + 0.1F;
        return new Vec3(brightness, brightness, brightness * 0.85F + 0.15F * brightness);
    }

    public float getSkyDarken(float partialTick) {
        float light = Math.clamp(sunCosine(partialTick) * 2.0F + 0.2F, 0.0F, 1.0F);
        return light * 0.8F + 0.2F;
    }
}
