/*
 * Runs a single ordered move for a soldier as a movement and look goal, from order until it
 * arrives or gets stuck. order stores the destination, drops formation, errand and targets, and
 * registers the soldier with RtsMarches; canUse keeps the goal running until arrival and for a
 * 40-tick settle window afterwards. tick re-paths every 12 to 19 ticks through navigate, which
 * splits long trips into 24-block legs at ground height. save and load keep the destination and
 * arrival flag in the entity's NBT under "RtsMove".
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class RtsMoveGoal extends Goal {
    private final AbstractSoldier soldier;
    /**
     * Null means no order; canUse drops it when the soldier dies, rides something or is authorized
     * for a vehicle.
     */
    private Vec3 destination;
    private boolean arrived;
    private int nextPath;
    private int progressTick;
    /**
     * Tick count until which the goal stays in use after the first arrival, unless the soldier has
     * an engagement target.
     */
    private int settleUntil;
    /**
     * Position and tick of the last movement of more than 2 blocks, used to detect a soldier that
     * is stuck.
     */
    private Vec3 progressAt;

    public RtsMoveGoal(AbstractSoldier soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public Vec3 destination() {
        return this.destination;
    }

    /**
     * 处于向目的地赶路的状态：已下令、尚未到达，且未乘坐或负责载具。
     */
    public boolean isMarching() {
        return this.destination != null && !this.arrived
                && !this.soldier.isPassenger() && !this.soldier.isVehicleAuthorized();
    }

    public void order(Vec3 position) {
        // Leave the formation and drop any errand so the new order takes over.
        this.soldier.leaveFormation();
        this.soldier.clearErrand();
        this.destination = position;
        this.arrived = false;
        this.settleUntil = 0;
        this.nextPath = 0;
        this.progressTick = this.soldier.tickCount;
        this.progressAt = this.soldier.position();
        this.soldier.setTarget(null);
        this.soldier.setVehicleAttackTarget(null);
        this.soldier.getNavigation().stop();
        // 登记到 RtsMarches 的行军跟踪。
        RtsMarches.track(this.soldier);
    }

    /**
     * Drops the order and stops navigation and sprinting; tick also calls this when the soldier
     * gets stuck.
     */
    public void clear() {
        this.destination = null;
        this.arrived = false;
        this.stop();
    }


    /**
     * 安全寻路：
     *  1. 当前 path 未走完、可达且终点就在目的地附近 → 不重发
     *  2. 目标水平距离 > 24 格 → 截断到朝目标方向 24 格远、贴地面高度的中转点，一段段走
     *  3. 中转点所在区块未加载 → 不下发移动请求
     */
    public static void navigate(AbstractSoldier soldier, Vec3 destination, double speed) {
        // 已有 path 就继续走，不重复下发
        var navInst = soldier.getNavigation();
        Path existing = navInst.getPath();
        // An existing path is kept only if it can reach its end and that end is within one block
        // (squared distance 1 or less) of the destination's block.
        if (existing != null && !existing.isDone() && existing.canReach()) {
            // existing 已经能到达 → 不动
            if (existing.getTarget().distSqr(BlockPos.containing(destination)) <= 1) {
                return;
            }
        }
        Vec3 cur = soldier.position();
        Vec3 route = destination;
        // 远距离截断：从当前位置往目标方向取 24 格远的中转点
        Vec3 dPath = destination.subtract(cur);
        double horizontalSq = dPath.horizontalDistanceSqr();
        if (horizontalSq > 24 * 24) {
            // Example: a destination 100 blocks east gives scale 0.24, so the leg ends 24 blocks
            // east at the ground height there.
            double scale = 24.0 / Math.sqrt(horizontalSq);
            Vec3 mid = cur.add(dPath.x * scale, 0, dPath.z * scale);
            // 取该点的地面高度作为中转目标
            BlockPos midCol = BlockPos.containing(mid);
            if (soldier.level().hasChunkAt(midCol)) {
                int groundY = soldier.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        midCol.getX(), midCol.getZ());
                mid = new Vec3(mid.x, groundY, mid.z);
                route = mid;
            } else {
                // 中点所在区块未加载：不下发任何移动请求。
                return;
            }
        }
        soldier.getNavigation().moveTo(route.x, route.y, route.z, 0, speed);
    }

    @Override
    public boolean canUse() {
        if (this.destination == null) {
            return false;
        }
        if (!this.soldier.isAlive() || this.soldier.isPassenger() || this.soldier.isVehicleAuthorized()) {
            this.destination = null;
            return false;
        }
        // Before arrival the goal always runs; after arrival it runs only during the settle window
        // and while the soldier has no engagement target.
        return !this.arrived || (this.soldier.tickCount < this.settleUntil && this.soldier.getEngagementTarget() == null);
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.nextPath = 0;
    }

    @Override
    public void stop() {
        this.soldier.getNavigation().stop();
        this.soldier.setSprinting(false);
    }

    @Override
    public void tick() {
        if (this.destination == null) {
            return;
        }
        double dxNow = this.destination.x - this.soldier.getX();
        double dzNow = this.destination.z - this.soldier.getZ();
        // Arrived means within 0.7 blocks horizontally (0.49 squared), within 0.6 vertically, and
        // standing on the ground.
        boolean arrivedNow = dxNow * dxNow + dzNow * dzNow < 0.49
                && Math.abs(this.destination.y - this.soldier.getY()) < 0.6
                && this.soldier.onGround();
        if (arrivedNow) {
            // 首次到达时开启 40 tick 稳定窗
            if (!this.arrived) {
                this.settleUntil = this.soldier.tickCount + 40;
            }
            this.arrived = true;
            this.soldier.getNavigation().stop();
            this.soldier.setSprinting(false);
            return;
        }
        // 卡住检测：600 tick 内移动不足 2 格且未到 → 放弃
        if (this.progressAt == null || this.soldier.position().distanceToSqr(this.progressAt) > 4.0) {
            this.progressAt = this.soldier.position();
            this.progressTick = this.soldier.tickCount;
        }
        if (!this.arrived && this.soldier.tickCount - this.progressTick > 600) {
            clear();
            return;
        }
        // While marching, targets are dropped every tick so the move is not overridden by combat.
        if (!this.arrived) {
            this.soldier.setTarget(null);
            this.soldier.setVehicleAttackTarget(null);
        }
        this.soldier.setSprinting(true);
        if (this.soldier.tickCount >= this.nextPath) {
            // The id-based offset of 0 to 7 ticks spreads re-path requests so soldiers ordered
            // together do not all path on the same tick.
            this.nextPath = this.soldier.tickCount + 12 + (this.soldier.getId() & 7);
            navigate(this.soldier, this.destination, 1.35);
        }
        double dx = this.destination.x - this.soldier.getX();
        double dz = this.destination.z - this.soldier.getZ();
        // In the last 1.5 blocks, once navigation has finished, the soldier is steered straight at
        // the exact point at speed 0.5.
        if (dx * dx + dz * dz < 2.25 && Math.abs(this.destination.y - this.soldier.getY()) < 0.6
                && this.soldier.getNavigation().isDone()) {
            this.soldier.setSprinting(false);
            this.soldier.getMoveControl().setWantedPosition(this.destination.x, this.destination.y, this.destination.z, 0.5);
        }
    }

    public void save(CompoundTag tag) {
        if (this.destination == null) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putDouble("X", this.destination.x);
        data.putDouble("Y", this.destination.y);
        data.putDouble("Z", this.destination.z);
        data.putBoolean("Arrived", this.arrived);
        tag.put("RtsMove", data);
    }

    /**
     * Non-finite coordinates are ignored; the settle window restarts at 0, so a goal saved as
     * arrived does not run again after loading.
     */
    public void load(CompoundTag tag) {
        if (!tag.contains("RtsMove")) {
            return;
        }
        CompoundTag data = tag.getCompound("RtsMove");
        Vec3 place = new Vec3(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
        if (Double.isFinite(place.x) && Double.isFinite(place.y) && Double.isFinite(place.z)) {
            this.destination = place;
            this.arrived = data.getBoolean("Arrived");
            this.settleUntil = 0;
            this.progressTick = this.soldier.tickCount;
            this.progressAt = this.soldier.position();
            this.nextPath = 0;
            if (!this.arrived) {
                RtsMarches.track(this.soldier);
            }
        }
    }
}
