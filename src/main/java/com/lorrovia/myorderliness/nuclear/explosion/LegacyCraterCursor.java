/*
 * Carves a crater one unit of work per step call, so the job can spread over many ticks and resume
 * from saved NBT. Columns are taken ring by ring. Each column within radius × 1.18 gets a floor
 * and top from an ellipsoidal profile, has its blocks removed top-down one per step, and then has
 * its floor scorched. Columns beyond a noise-jittered local radius get only their surface
 * scorched. Scorching may queue a fire, which the next step places before anything else. step
 * returns 1 for a removed block, a scorch pass or a placed fire, and 0 otherwise.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class LegacyCraterCursor {
	private final Vec3 center;
	private final float radius;
	private final long seed;
	private int ring, edge, cursorY, floorY, bx, bz;
	private boolean columnStarted, thermalOnly;
	/**
	 * Count of blocks cleared so far, readable by callers.
	 */
	long removed;
	private BlockPos pendingFire;
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

	/**
	 * Missing keys read as zero or false, so an empty tag starts a fresh cursor at the center
	 * column.
	 */
	LegacyCraterCursor(Vec3 center, float radius, long seed, CompoundTag tag) {
		this.center = center;
		this.radius = radius;
		this.seed = seed;
		ring = tag.getInt("Ring");
		edge = tag.getInt("Edge");
		columnStarted = tag.getBoolean("Column");
		cursorY = tag.getInt("CursorY");
		floorY = tag.getInt("FloorY");
		bx = tag.getInt("BX");
		bz = tag.getInt("BZ");
		thermalOnly = tag.getBoolean("Thermal");
		removed = tag.getLong("Removed");
		if (tag.contains("LegacyFire")) {
			pendingFire = BlockPos.of(tag.getLong("LegacyFire"));
		}
	}

	/**
	 * For radius 10 the limit is ceil(11.8) = 12, so rings 0 to 12 are visited.
	 */
	boolean finished() {
		return ring > Math.ceil(radius * 1.18) && pendingFire == null;
	}

	int step(ServerLevel level) {
		// Cleared before placing, so a failed placement is not retried.
		if (pendingFire != null) {
			BlockPos firePos = pendingFire;
			pendingFire = null;
			BlockState fire = BaseFireBlock.getState(level, firePos);
			return level.isEmptyBlock(firePos) && fire.canSurvive(level, firePos)
					&& level.setBlock(firePos, fire, Block.UPDATE_ALL) ? 1 : 0;
		}
		if (finished()) {
			return 0;
		}
		if (!columnStarted) {
			// Columns are visited in square rings spiralling outward from the center.
			int dx = 0, dz = 0;
			// Ring r holds 8r columns in four sides of 2r. For ring 1, edge 3: side 1, along 1,
			// which gives dx = 1, dz = 0.
			if (ring != 0) {
				int side = edge / (ring * 2);
				int along = edge % (ring * 2);
				dx = switch (side) {
					case 0 -> -ring + along;
					case 1 -> ring;
					case 2 -> ring - along;
					default -> -ring;
				};
				dz = switch (side) {
					case 0 -> -ring;
					case 1 -> -ring + along;
					case 2 -> ring;
					default -> ring - along;
				};
			}
			bx = (int) Math.floor(center.x) + dx;
			bz = (int) Math.floor(center.z) + dz;
			double distance = Math.hypot(bx + 0.5 - center.x, bz + 0.5 - center.z);
			// Square-ring corners fall outside the circle and are skipped without work.
			if (distance > radius * 1.18) {
				nextColumn();
				return 0;
			}
			int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
			// Jitters the radius by under ±2.25%, with one noise value per 4×4 patch of columns.
			double localRadius = radius * (1.0 + (noise(bx >> 2, bz >> 2) - 0.5) * 0.045);
			thermalOnly = distance > localRadius;
			// profile is 1 at the center and 0 at the local edge. For radius 20 and center.y 64 at
			// the center, the floor is 54 and the top is min(surface, 78).
			double profile = Math.sqrt(Math.max(0.0, 1.0 - distance * distance / (localRadius * localRadius)));
			floorY = Math.max(level.getMinBuildHeight(), (int) Math.floor(center.y - radius * 0.48 * profile));
			cursorY = Math.min(level.getMaxBuildHeight() - 1,
					Math.min(surface, (int) Math.floor(center.y + radius * 0.72 * profile)));
			columnStarted = true;
			if (thermalOnly) {
				scorch(level, surface);
				nextColumn();
				return 1;
			}
		}
		// The floor block is scorched, not removed.
		if (cursorY <= floorY) {
			scorch(level, floorY);
			nextColumn();
			return 1;
		}
		// Post-decrement, so the saved cursorY is the next block to visit.
		cursor.set(bx, cursorY--, bz);
		BlockState state = level.getBlockState(cursor);
		// Air and unbreakable blocks (negative destroy speed) use up a step but report no work.
		if (state.isAir() || state.getDestroySpeed(level, cursor) < 0.0F) {
			return 0;
		}
		// Flag 2 updates clients without neighbour updates; drops are suppressed.
		level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2 | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
		removed++;
		return 1;
	}

	private void nextColumn() {
		columnStarted = false;
		// Ring 0 is the single center column; ring r ends after 8r edges.
		if (ring == 0 || ++edge >= ring * 8) {
			ring++;
			edge = 0;
		}
	}

	private void scorch(ServerLevel level, int y) {
		cursor.set(bx, y, bz);
		BlockState ground = level.getBlockState(cursor);
		if (ground.isAir() || ground.getDestroySpeed(level, cursor) < 0.0F || !ground.getFluidState().isEmpty()
				|| !ground.isSolidRender(level, cursor)) {
			return;
		}
		// Same noise as the column hash: <0.1 magma (10%), <0.42 basalt (32%), else blackstone.
		double noiseValue = noise(bx, bz);
		BlockState charred = noiseValue < 0.1 ? Blocks.MAGMA_BLOCK.defaultBlockState()
				: noiseValue < 0.42 ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
		level.setBlock(cursor, charred, 2 | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
		cursor.move(0, 1, 0);
		// Fire is queued for 20% of thermal columns and 6.5% of crater columns, only where the
		// block above is empty.
		if (noiseValue < (thermalOnly ? 0.20 : 0.065) && level.isEmptyBlock(cursor)) {
			pendingFire = cursor.immutable();
		}
	}

	// Deterministic hash of the column and seed, mapped to [0, 1).
	private double noise(int x, int z) {
		long v = seed ^ x * 341873128712L ^ z * 132897987541L;
		v = (v ^ (v >>> 30)) * -4658895280553007687L;
		v = (v ^ (v >>> 27)) * -7723592293110705685L;
		return (((v ^ (v >>> 31)) >>> 11) * 0x1.0p-53);
	}

	void save(CompoundTag tag) {
		tag.putInt("Ring", ring);
		tag.putInt("Edge", edge);
		tag.putBoolean("Column", columnStarted);
		tag.putInt("CursorY", cursorY);
		tag.putInt("FloorY", floorY);
		tag.putInt("BX", bx);
		tag.putInt("BZ", bz);
		tag.putBoolean("Thermal", thermalOnly);
		tag.putLong("Removed", removed);
		if (pendingFire != null) {
			tag.putLong("LegacyFire", pendingFire.asLong());
		}
	}
}
