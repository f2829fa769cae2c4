// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.tools;

import java.util.Optional;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OBB {
    public enum Part {
        COLLISION, BODY, TURRET
    }

    public final Vector3d center;
    public final Vector3d extents;
    public final Quaterniond rotation;
    public final Part part;

    public OBB(Vector3d center, Vector3d extents, Quaterniond rotation, Part part) {
        this.center = center;
        this.extents = extents;
        this.rotation = rotation;
        this.part = part;
    }

    public Vector3d center() { return center; }

    public Vector3d extents() { return extents; }

    public Quaterniond rotation() { return rotation; }

    public OBB move(Vec3 offset) { return new OBB(new Vector3d(center).add(offset.x, offset.y, offset.z), extents, rotation, part); }

    private Vector3d[] axes() {
        return new Vector3d[]{rotation.transform(new Vector3d(1, 0, 0)), rotation.transform(new Vector3d(0, 1, 0)), rotation.transform(new Vector3d(0, 0, 1))};
    }

    private static double radius(Vector3d[] axes, Vector3d e, Vector3d l) {
        return Math.abs(axes[0].dot(l)) * e.x + Math.abs(axes[1].dot(l)) * e.y + Math.abs(axes[2].dot(l)) * e.z;
    }

    public static AABB getWorldAABB(OBB obb) {
        Vector3d[] a = obb.axes();
        Vector3d e = obb.extents;
        double hx = radius(a, e, new Vector3d(1, 0, 0)), hy = radius(a, e, new Vector3d(0, 1, 0)), hz = radius(a, e, new Vector3d(0, 0, 1));
        Vector3d c = obb.center;
        return new AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }

    public static boolean isColliding(OBB obb, AABB box) {
        Vec3 c = box.getCenter();
        return isColliding(obb, new OBB(new Vector3d(c.x, c.y, c.z),
                new Vector3d(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2), new Quaterniond(), obb.part));
    }

    public static boolean isColliding(OBB a, OBB b) {
        Vector3d[] aa = a.axes(), ba = b.axes();
        Vector3d t = new Vector3d(b.center).sub(a.center);
        Vector3d[] tests = new Vector3d[15];
        for (int i = 0; i < 3; i++) {
            tests[i] = aa[i];
            tests[3 + i] = ba[i];
            for (int j = 0; j < 3; j++) tests[6 + i * 3 + j] = new Vector3d(aa[i]).cross(ba[j]);
        }
        for (Vector3d l : tests) {
            if (l.lengthSquared() < 1.0E-12) continue;
            if (Math.abs(t.dot(l)) > radius(aa, a.extents, l) + radius(ba, b.extents, l)) return false;
        }
        return true;
    }

    public Optional<Vector3d> clip(Vector3d from, Vector3d to) {
        Quaterniond inv = new Quaterniond(rotation).conjugate();
        Vector3d p = inv.transform(new Vector3d(from).sub(center));
        Vector3d d = inv.transform(new Vector3d(to).sub(from));
        double tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            double o = p.get(i), dir = d.get(i), e = extents.get(i);
            if (Math.abs(dir) < 1.0E-12) {
                if (o < -e || o > e) return Optional.empty();
                continue;
            }
            double t1 = (-e - o) / dir, t2 = (e - o) / dir;
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(new Vector3d(to).sub(from).mul(tMin).add(from));
    }
}
