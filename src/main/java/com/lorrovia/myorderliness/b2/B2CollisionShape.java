/*
 * Computes world-space boxes for the bomber's collision parts. The first nine come from the
 * bomber's non-`COLLISION` OBBs. Each later one comes from a landing gear entry, posed by chaining
 * its joint rotations at the current gear value. The gear geometry loads once from a JSON
 * resource, and if the resource is missing or unreadable, class loading fails with
 * `IllegalStateException`.
 */
package com.lorrovia.myorderliness.b2;

import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;
import org.joml.Vector3d;

final class B2CollisionShape {

	private static final List<Gear> GEARS = load();
	private static Vector3d vector(JsonArray values) { return new Vector3d(values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble()); }

	private record Gear(Vector3d lo, Vector3d hi, List<Joint> chain) {}

	private record Joint(String name, Vector3d pivot, Vector3d axis) {}

	private static List<Gear> load() {
		try (var stream = B2CollisionShape.class.getResourceAsStream("/data/myorderliness/b2/gear_collision.json")) {
			if (stream == null) throw new IllegalStateException("Missing B2 gear collision geometry");
			var gears = new ArrayList<Gear>();
			for (var value : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonArray()) {
				var object = value.getAsJsonObject();
				var joints = new ArrayList<Joint>();
				for (var jointValue : object.getAsJsonArray("chain")) {
					var joint = jointValue.getAsJsonObject();
					// JOML's axis rotation expects a unit axis, hence the normalisation.
					joints.add(new Joint(joint.get("name").getAsString(), vector(joint.getAsJsonArray("pivot")), vector(joint.getAsJsonArray("axis")).normalize()));
				}
				gears.add(new Gear(vector(object.getAsJsonArray("lo")), vector(object.getAsJsonArray("hi")), joints));
			}
			return gears;
		} catch (IOException cause) {
			throw new IllegalStateException(cause);
		}
	}

	static void update(B2BomberEntity plane, B2CollisionPart[] parts) {
		// The first nine parts follow the hull boxes, the rest follow the landing gear
		int index = 0;
		for (var obb : plane.getOBBs())
			if (obb.part != OBB.Part.COLLISION && index < 9)
				parts[index++].bounds(OBB.getWorldAABB(obb), true);
		while (index < 9) parts[index++].bounds(new AABB(plane.position(), plane.position()), false);

		for (var gear : GEARS) {
			// Gear entries beyond the remaining slots are skipped; with 15 parts, six gear slots
			// remain.
			if (index >= parts.length) break;
			var pose = new Matrix4d(plane.getVehicleTransform(1.0F));
			for (var joint : gear.chain) {
				var pivot = joint.pivot;
				// Each joint rotates about its own pivot, and the joints compose in chain order,
				// so each later joint rides on the earlier ones.
				pose.translate(pivot).rotate(Math.toRadians(B2Kinematics.gearDegrees(joint.name, plane.gear(1.0F))), joint.axis).translate(-pivot.x, -pivot.y, -pivot.z);
			}
			var min = new Vector3d(Double.POSITIVE_INFINITY);
			var max = new Vector3d(Double.NEGATIVE_INFINITY);
			// Bit 0 picks x, bit 1 picks y and bit 2 picks z, so corner 5 (binary 101) is hi.x,
			// lo.y, hi.z.
			for (int corner = 0; corner < 8; corner++) {
				var point = new Vector3d((corner & 1) == 0 ? gear.lo.x : gear.hi.x, (corner & 2) == 0 ? gear.lo.y : gear.hi.y, (corner & 4) == 0 ? gear.lo.z : gear.hi.z).mulPosition(pose);
				min.min(point);
				max.max(point);
			}
			// Gear boxes collide only while the gear value is below 0.9999.
			parts[index++].bounds(new AABB(min.x, min.y, min.z, max.x, max.y, max.z), plane.gear(1.0F) < 0.9999F);
		}
	}

	private B2CollisionShape() {}
}
