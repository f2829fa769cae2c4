// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {}
