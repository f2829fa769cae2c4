/*
 * Keeps, per level, a persisted list of radiation zones left by blasts, driven by server tick and
 * join events. add records a hydrogen-blast zone with a timed visual and sends it to nearby
 * players at once. addAtomicRadiation records a zone whose visual has already ended, so it only
 * radiates. Every 20 game ticks each zone that has not decayed away damages living entities in its
 * cube. Every 100 ticks, zones whose visual ended and whose magnitude has decayed are dropped, and
 * the rest are resent. radiation sums exposure at a block for queries.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import com.lorrovia.myorderliness.nuclear.NuclearConfig;
import com.lorrovia.myorderliness.nuclear.network.ClientboundHydrogenAftermathPacket;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.lorrovia.myorderliness.utils.Modutils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "myorderliness")
public final class HydrogenAftermathSavedData extends SavedData {
	/**
	 * Largest visual radius a Zone accepts: 19 × 128 = 2432 blocks.
	 */
	public static final float MAX_VISUAL_RADIUS = 19.0F * 128.0F;
	/**
	 * Shared by instance methods and the static handlers through get(level); each mutation calls
	 * setDirty so the list is saved.
	 */
	private final List<Zone> zones = new ArrayList<>();

	public static final class Zone {
		public final Vec3 center;
		public final long seed, started;
		public final float visualRadius;
		public final int duration;
		public final double radiationRadius;
		/**
		 * Changed only by the clear methods; decay is applied on read by magnitude(time).
		 */
		private double magnitude;

		/**
		 * load relies on this throwing, so corrupt saved zones are skipped rather than kept.
		 */
		public Zone(Vec3 center, long seed, long started, float visualRadius, int duration, double magnitude, double radiationRadius) {
			if (!Double.isFinite(center.x) || !Double.isFinite(center.y) || !Double.isFinite(center.z)
					|| !Float.isFinite(visualRadius) || visualRadius < 1.0F || visualRadius > MAX_VISUAL_RADIUS
					|| duration < 0 || !Double.isFinite(magnitude) || magnitude < 0.0
					|| !Double.isFinite(radiationRadius) || radiationRadius < 0.0) {
				throw new IllegalArgumentException("Invalid fallout zone");
			}
			this.center = center;
			this.seed = seed;
			this.started = started;
			this.visualRadius = visualRadius;
			this.duration = duration;
			this.magnitude = magnitude;
			this.radiationRadius = radiationRadius;
		}

		/**
		 * A duration of zero means the visual never expires.
		 */
		public boolean visualAlive(long time) {
			return duration == 0 || time - started < duration;
		}

		/**
		 * Decays by 0.999 per second (20 ticks): after 6000 ticks, 0.999^300 ≈ 0.741 of the stored
		 * magnitude. A start in the future counts as zero elapsed.
		 */
		public double magnitude(long time) {
			return magnitude * Math.pow(0.999, Math.max(0L, time - started) / 20.0);
		}

		/**
		 * Zero outside an axis-aligned cube of half-width radiationRadius around the center's
		 * block. Inside, magnitude falls with squared block distance, floored at 1 so the center
		 * block is not divided by zero: magnitude 100 at 10 blocks gives 1.0.
		 */
		public double exposure(BlockPos position, long time) {
			BlockPos origin = BlockPos.containing(center);
			if (Math.abs(position.getX() - origin.getX()) > radiationRadius
					|| Math.abs(position.getY() - origin.getY()) > radiationRadius
					|| Math.abs(position.getZ() - origin.getZ()) > radiationRadius) {
				return 0.0;
			}
			return magnitude(time) / Math.max(1.0, position.distSqr(origin));
		}

		/**
		 * Sends the ticks elapsed so far, so a client joining late can start the visual partway
		 * through.
		 */
		public ClientboundHydrogenAftermathPacket packet(long time) {
			return new ClientboundHydrogenAftermathPacket(center, visualRadius, seed, Math.max(0L, time - started), duration);
		}

		public CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putDouble("X", center.x);
			tag.putDouble("Y", center.y);
			tag.putDouble("Z", center.z);
			tag.putLong("Seed", seed);
			tag.putLong("Started", started);
			tag.putFloat("VisualRadius", visualRadius);
			tag.putInt("Duration", duration);
			tag.putDouble("Magnitude", magnitude);
			tag.putDouble("RadiationRadius", radiationRadius);
			return tag;
		}

		/**
		 * Missing keys read as zero, so an incomplete tag fails the visualRadius ≥ 1 check and
		 * throws.
		 */
		public static Zone load(CompoundTag tag) {
			return new Zone(new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
					tag.getLong("Seed"), tag.getLong("Started"), tag.getFloat("VisualRadius"),
					tag.getInt("Duration"), tag.getDouble("Magnitude"), tag.getDouble("RadiationRadius"));
		}
	}

	/**
	 * Loads or creates the single instance stored under this key for the level.
	 */
	public static HydrogenAftermathSavedData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(HydrogenAftermathSavedData::new, HydrogenAftermathSavedData::load),
				"myorderliness_hydrogen_aftermath");
	}

	public void add(ServerLevel level, NuclearBlast blast) {
		// 1.5 × an enormous config value would overflow to infinity; capping at MAX_VALUE keeps it
		// finite so the Zone check passes.
		double magnitude = Math.min(Double.MAX_VALUE, ((Number) NuclearConfig.AtomRay.get()).doubleValue() * 1.5);
		Zone zone = new Zone(blast.center, blast.seed, blast.started,
				blast.radius + ((Number) NuclearConfig.HydrogenAftermathExtraRadius.get()).intValue(),
				((Number) NuclearConfig.HydrogenAftermathTicks.get()).intValue(),
				magnitude, 256.0);
		zones.add(zone);
		setDirty();
		send(level, zone);
	}

	public void addAtomicRadiation(ServerLevel level, Vec3 center) {
		if (((Number) NuclearConfig.AtomRay.get()).doubleValue() <= 0.0) {
			return;
		}
		// started one tick ago with duration 1 makes visualAlive false at once, so the zone is
		// never sent and only radiates; 1.0 is the smallest radius accepted.
		zones.add(new Zone(center, level.random.nextLong(), level.getGameTime() - 1L, 1.0F, 1,
				((Number) NuclearConfig.AtomRay.get()).doubleValue(),
				256.0));
		setDirty();
	}

	private static void send(ServerLevel level, Zone zone) {
		if (!zone.visualAlive(level.getGameTime())) {
			return;
		}
		for (ServerPlayer player : level.players()) {
			// Horizontal range only: the visual radius plus a 128-block margin.
			if (player.position().subtract(zone.center).horizontalDistance() < zone.visualRadius + 128.0F) {
				PacketDistributor.sendToPlayer(player, zone.packet(level.getGameTime()));
			}
		}
	}

	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
			for (Zone zone : HydrogenAftermathSavedData.get(level).zones) {
				if (zone.visualAlive(level.getGameTime())
						&& player.position().subtract(zone.center).horizontalDistance() < zone.visualRadius + 128.0F) {
					PacketDistributor.sendToPlayer(player, zone.packet(level.getGameTime()));
				}
			}
		}
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		// Runs on server levels once every 20 ticks.
		if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20L != 0L) {
			return;
		}
		HydrogenAftermathSavedData data = get(level);
		long time = level.getGameTime();
		if (!data.zones.isEmpty()) {
			for (Zone zone : data.zones) {
				double dose = zone.magnitude(time);
				// Skips the entity query for zones that have decayed away.
				if (dose < 1.0e-7) {
					continue;
				}
				// Box of the same half-width as the cube exposure checks. Damage is capped at 4
				// per pass and ignored at 0.01 or below.
				for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(zone.center, zone.center).inflate(zone.radiationRadius),
						entity -> !(entity instanceof T800BrainEntity))) {
					double exposure = zone.exposure(entity.blockPosition(), time);
					if (exposure > 0.01) {
						entity.hurt(level.damageSources().magic(), (float) Math.min(4.0, exposure));
					}
				}
			}
		}
		// 100 is a multiple of 20, so cleanup ticks also had the damage pass above.
		if (time % 100L != 0L) {
			return;
		}
		// A zone is removed only when both its visual has ended and its magnitude is spent, so a
		// zone with duration 0 stays.
		if (data.zones.removeIf(zone -> !zone.visualAlive(time) && zone.magnitude(time) < 1.0e-7)) {
			data.setDirty();
		}
		// Resending reaches players who have moved into range since the zone was added.
		for (Zone zone : data.zones) {
			send(level, zone);
		}
	}

	public record LevelAndMaxMagnitude(double level, double maxMagnitude) {
	}

	/**
	 * level is the sum of exposures at pos; maxMagnitude is the largest decayed magnitude among
	 * zones that reach it.
	 */
	public LevelAndMaxMagnitude radiation(BlockPos pos, long time) {
		double level = 0.0;
		double max = 0.0;
		for (Zone zone : zones) {
			double dose = zone.exposure(pos, time);
			if (dose > 0.0) {
				level += dose;
				max = Math.max(max, zone.magnitude(time));
			}
		}
		return new LevelAndMaxMagnitude(level, max);
	}

	/**
	 * Zones stay for their visuals; cleanup drops them once those end.
	 */
	public void clearRadiation() {
		for (Zone z : zones) {
			z.magnitude = 0;
		}
		setDirty();
	}

	public void clearRadiationAt(BlockPos pos, boolean chunk) {
		for (Zone z : zones) {
			BlockPos origin = BlockPos.containing(z.center);
			// With chunk set, a zone matches when its center block shares pos's chunk column (x >>
			// 4, z >> 4); otherwise only the exact block matches. The data is marked dirty even
			// when nothing matched.
			boolean match = chunk ? (origin.getX() >> 4 == pos.getX() >> 4 && origin.getZ() >> 4 == pos.getZ() >> 4)
					: origin.equals(pos);
			if (match) {
				z.magnitude = 0;
			}
		}
		setDirty();
	}

	/**
	 * Immutable snapshot; mutating zones through it is impossible.
	 */
	public List<Zone> zones() {
		return List.copyOf(zones);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Zone zone : zones) {
			list.add(zone.save());
		}
		tag.put("Zones", list);
		return tag;
	}

	public static HydrogenAftermathSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
		HydrogenAftermathSavedData data = new HydrogenAftermathSavedData();
		// 10 is the compound tag type, so entries of any other type are skipped; invalid zones are
		// logged and dropped.
		for (Tag value : tag.getList("Zones", 10)) {
			try {
				data.zones.add(Zone.load((CompoundTag) value));
			} catch (IllegalArgumentException exception) {
				Modutils.LOGGER.warn("Ignoring invalid fallout zone", exception);
			}
		}
		return data;
	}
}
