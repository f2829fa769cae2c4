/*
 * Steps a ray from origin along direction through unit block cells. For each axis it keeps the ray
 * parameter at which the ray next crosses a cell boundary, and how much that parameter grows for
 * each further cell. advance moves into whichever neighbouring cell is crossed first. Distances
 * are ray parameters, so they equal blocks only when direction has unit length. Callers read pos
 * and length() for the current cell and call advance() until finished(); seek jumps ahead, and
 * save/restore let a walk resume on a ray built with the same origin, direction and limit.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

// Walks a ray through the block grid one cell at a time, up to a distance limit.
final class BlastRay {
	final Vec3 origin, direction;
	final double limit;
	/**
	 * Cell currently being crossed; it is mutated in place by advance and seek, so copy it before
	 * keeping it.
	 */
	final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
	/**
	 * distance is where the ray entered the current cell; nextX/Y/Z are the parameters of the next
	 * boundary crossing on each axis.
	 */
	double distance, nextX, nextY, nextZ;
	private final double deltaX, deltaY, deltaZ;
	private final int sx, sy, sz;

	BlastRay(Vec3 origin, Vec3 direction, double limit) {
		this.origin = origin;
		this.direction = direction;
		this.limit = limit;
		sx = direction.x > 0.0 ? 1 : direction.x < 0.0 ? -1 : 0;
		sy = direction.y > 0.0 ? 1 : direction.y < 0.0 ? -1 : 0;
		sz = direction.z > 0.0 ? 1 : direction.z < 0.0 ? -1 : 0;
		// Parameter needed to cross one whole cell on this axis, e.g. direction.x = 0.5 gives 2.0;
		// infinity keeps a still axis from ever being chosen.
		deltaX = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / direction.x);
		deltaY = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / direction.y);
		deltaZ = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / direction.z);
		seek(0.0);
	}

	double exit() {
		return Math.min(limit, Math.min(nextX, Math.min(nextY, nextZ)));
	}

	/**
	 * Length of the ray inside the current cell, clamped at zero.
	 */
	double length() {
		return Math.max(0.0, exit() - distance);
	}

	boolean finished() {
		return distance >= limit - 1.0e-9;
	}

	/**
	 * When the exit reaches the limit the ray is marked finished without moving. Axes whose
	 * crossings tie within 1e-9 all step in one call, so an edge or corner exit moves diagonally:
	 * direction (1,1,0) from (0.5,0.5) has nextX = nextY = 0.5, and both x and y step.
	 */
	void advance() {
		double next = exit();
		if (next >= limit) {
			distance = limit;
			return;
		}
		if (nextX <= next + 1.0e-9) {
			pos.move(sx, 0, 0);
			nextX += deltaX;
		}
		if (nextY <= next + 1.0e-9) {
			pos.move(0, sy, 0);
			nextY += deltaY;
		}
		if (nextZ <= next + 1.0e-9) {
			pos.move(0, 0, sz);
			nextZ += deltaZ;
		}
		distance = next;
	}

	/**
	 * Parameter where the ray leaves the 16-block section holding pos; >> 4 floors negatives too,
	 * so x = -3 gives a section spanning -16 to 0.
	 */
	double sectionExit() {
		return Math.min(limit, Math.min(
				boundary((pos.getX() >> 4) * 16, sx, origin.x, direction.x),
				Math.min(boundary((pos.getY() >> 4) * 16, sy, origin.y, direction.y),
				boundary((pos.getZ() >> 4) * 16, sz, origin.z, direction.z))));
	}

	private static double boundary(int min, int sign, double start, double direction) {
		return sign == 0 ? Double.POSITIVE_INFINITY : ((sign > 0 ? min + 16 : min) - start) / direction;
	}

	/**
	 * Rebuilds cell and crossings from origin instead of stepping. If a crossing still sits at the
	 * seek point after the nudge, that axis steps once more, so the next crossings stay strictly
	 * ahead.
	 */
	void seek(double distance) {
		this.distance = distance;
		Vec3 point = origin.add(direction.scale(distance));
		pos.set(BlockPos.containing(nudge(point.x, sx), nudge(point.y, sy), nudge(point.z, sz)));
		nextX = voxelExit(pos.getX(), sx, origin.x, direction.x);
		nextY = voxelExit(pos.getY(), sy, origin.y, direction.y);
		nextZ = voxelExit(pos.getZ(), sz, origin.z, direction.z);
		if (nextX <= distance + 1.0e-12) {
			pos.move(sx, 0, 0);
			nextX = voxelExit(pos.getX(), sx, origin.x, direction.x);
		}
		if (nextY <= distance + 1.0e-12) {
			pos.move(0, sy, 0);
			nextY = voxelExit(pos.getY(), sy, origin.y, direction.y);
		}
		if (nextZ <= distance + 1.0e-12) {
			pos.move(0, 0, sz);
			nextZ = voxelExit(pos.getZ(), sz, origin.z, direction.z);
		}
	}

	// Pushes a coordinate a tiny step along the ray so points on a cell boundary fall into the next cell.
	private static double nudge(double coordinate, int sign) {
		if (sign == 0) {
			return coordinate;
		}
		double toward = sign > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		// Two ulps toward the direction of travel.
		return Math.nextAfter(Math.nextAfter(coordinate, toward), toward);
	}

	/**
	 * Far face of the cell in the direction of travel: start 0.25, direction -0.5, cell 0 gives (0
	 * - 0.25) / -0.5 = 0.5.
	 */
	private static double voxelExit(int cell, int sign, double start, double direction) {
		return sign == 0 ? Double.POSITIVE_INFINITY : ((sign > 0 ? cell + 1 : cell) - start) / direction;
	}

	/**
	 * Signs and deltas are rebuilt from direction in the constructor, so only the moving state is
	 * stored.
	 */
	void save(CompoundTag tag) {
		tag.putDouble("Distance", distance);
		tag.putLong("Cell", pos.asLong());
		tag.putDouble("NextX", nextX);
		tag.putDouble("NextY", nextY);
		tag.putDouble("NextZ", nextZ);
	}

	/**
	 * Overwrites the state set by the constructor's seek(0). Infinite crossings are accepted
	 * because still axes store infinity.
	 */
	void restore(CompoundTag tag) {
		distance = tag.getDouble("Distance");
		pos.set(BlockPos.of(tag.getLong("Cell")));
		nextX = tag.getDouble("NextX");
		nextY = tag.getDouble("NextY");
		nextZ = tag.getDouble("NextZ");
		if (!Double.isFinite(distance) || distance < 0.0 || distance > limit || Double.isNaN(nextX) || Double.isNaN(nextY) || Double.isNaN(nextZ)) {
			throw new IllegalArgumentException("Invalid saved blast ray");
		}
	}
}
