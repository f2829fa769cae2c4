/*
 * Builds and advances the client-side state of a nuclear blast from a received packet: seeded lobe
 * lists for the cap, stem and fire, plus debris pieces thrown outward and simulated until they
 * land. The constructor also uses the viewer's distance and line of sight to set how late the
 * sound arrives and how strong the flash is, which flashAlpha turns into a fading opacity. tick
 * advances the age and the debris, and finished reports true once the age reaches 1600.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

import com.lorrovia.myorderliness.nuclear.network.ClientboundNuclearBlastPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NuclearBlastEffect {
  /**
   * Each field is drawn in the range set by lobes: u and v in [0,1), phase in [0,2π), size in
   * [0.72,1.27), variant 0 to 15.
   */
  public record Lobe(float u, float v, float phase, float size, int variant) {}

  /**
   * previous holds the position from before the latest tick, and landed pieces stay still but keep
   * counting life.
   */
  public static final class Debris {
    Vec3 position;
    Vec3 previous;
    Vec3 velocity;
    final float size;
    final float spin;
    int life;
    boolean landed;

    Debris(Vec3 position, Vec3 velocity, float size, float spin) {
      this.previous = position;
      this.position = position;
      this.velocity = velocity;
      this.size = size;
      this.spin = spin;
    }
  }

  final Vec3 center;
  final float radius;
  final long seed;
  final boolean hydrogen;
  final List<Lobe> cap = new ArrayList<>();
  final List<Lobe> stem = new ArrayList<>();
  final List<Lobe> fire = new ArrayList<>();
  final List<Debris> debris = new ArrayList<>();
  int age;
  final int soundArrival;
  final float flashExposure;
  boolean sounded;

  public NuclearBlastEffect(ClientboundNuclearBlastPacket packet, Minecraft minecraft) {
    center = packet.center();
    radius = packet.radius();
    seed = packet.seed();
    age = packet.age();
    hydrogen = packet.hydrogen();
    // All shapes come from one Random in a fixed draw order, so reordering these calls changes the
    // result for the same seed.
    var random = new Random(seed);
    lobes(cap, random, 256);
    lobes(stem, random, 176);
    lobes(fire, random, 100);
    // Speeds and sizes grow with the square root of the radius; radius 400 gives a scale of 2.
    double debrisScale = Math.sqrt(radius / 100.0D);
    for (int index = 0; index < 160; index++) {
      double angle = random.nextDouble() * Math.PI * 2.0D;
      double speed = (0.45D + random.nextDouble() * 1.6D) * debrisScale;
      // Each piece starts 0.7 below the center, at a random point within 12% of the radius
      // horizontally.
      var source = center.add(Math.cos(angle) * radius * 0.12D * random.nextDouble(), -0.7D, Math.sin(angle) * radius * 0.12D * random.nextDouble());
      var velocity = new Vec3(Math.cos(angle) * speed, (1.2D + random.nextDouble() * 2.1D) * debrisScale, Math.sin(angle) * speed);
      debris.add(new Debris(source, velocity, (0.12F + random.nextFloat() * 0.65F) * (float) debrisScale, random.nextFloat() * 6F - 3F));
    }
    var eye = minecraft.gameRenderer.getMainCamera().getPosition();
    if (minecraft.player != null) {
      eye = minecraft.player.getEyePosition();
    }
    double distance = eye.distanceTo(center);
    // Sound travels 6 blocks per tick, capped at 160 ticks of delay.
    soundArrival = Math.min(160, (int) (distance / 6.0D));
    // Exposure falls linearly with distance: at radius 100 and distance 225 it is 1 - 225/450 =
    // 0.5, and it is zero at 450 or beyond.
    float exposure = (float) Math.max(0.0D, 1.0D - distance / (radius * 4.5D));
    // A blocked line of sight to the blast dims the flash.
    var line = minecraft.level.clip(new net.minecraft.world.level.ClipContext(eye, center.add(0.0D, 2.0D, 0.0D), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, minecraft.player));
    if (line.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
      exposure *= 0.16F;
    }
    // The flash is kept only when the effect is no more than 5 ticks old at creation.
    flashExposure = age <= 5 ? exposure : 0F;
    sounded = age > soundArrival + 5;
    // An effect created with a positive age starts with no debris.
    if (age > 0) {
      debris.clear();
    }
  }

  private static void lobes(List<Lobe> target, Random random, int count) {
    for (int index = 0; index < count; index++) {
      target.add(new Lobe(random.nextFloat(), random.nextFloat(), random.nextFloat() * (float) Math.PI * 2F, 0.72F + random.nextFloat() * 0.55F, random.nextInt(16)));
    }
  }

  /**
   * With exposure 0.5 the peak is 0.825, held until time 19, then scaled by the square of a fade
   * that reaches zero after a further 53 ticks.
   */
  public float flashAlpha(float partialTick) {
    float time = age + partialTick;
    float peak = Math.min(1F, flashExposure * 1.65F);
    float hold = 6F + 26F * flashExposure;
    if (time < hold) {
      return peak;
    }
    float fade = Math.max(0F, 1F - (time - hold) / (18F + 70F * flashExposure));
    return peak * fade * fade;
  }

  void tick(Minecraft minecraft) {
    age++;
    for (var piece : debris) {
      piece.previous = piece.position;
      piece.life++;
      if (piece.landed) {
        continue;
      }
      var next = piece.position.add(piece.velocity);
      var hit = minecraft.level.clip(new net.minecraft.world.level.ClipContext(piece.position, next, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.ANY, minecraft.player));
      // Hits in the first three ticks are ignored so pieces starting just below the center can
      // leave the ground.
      if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS && piece.life > 3) {
        piece.position = hit.getLocation().add(0, piece.size * 0.3D, 0);
        piece.landed = true;
      } else {
        piece.position = next;
        // Each airborne tick keeps 99.2% of the velocity and subtracts 0.065 vertically.
        piece.velocity = piece.velocity.scale(0.992D).add(0, -0.065D, 0);
      }
    }
    // Pieces are dropped after 220 ticks whether or not they have landed.
    debris.removeIf(piece -> piece.life > 220);
  }

  boolean finished() {
    return age >= 1600;
  }

  public int age() { return age; }
  public int debrisCount() { return debris.size(); }
  public boolean hydrogen() { return hydrogen; }
}
