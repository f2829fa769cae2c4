/*
 * Runs a nuclear explosion on the server as a resumable job that advances a little per call.
 * ignite applies a one-time hit to nearby entities (damage, knockback, fire) and sends the blast
 * packet to nearby players. step is then called repeatedly and moves through three phases in
 * order. CACHE casts rays spread over a sphere and spends per-ray energy against block resistance
 * to find how far each ray reaches. DESTROY re-walks each ray up to that reach and removes blocks.
 * HEAT spirals outward over the ground, placing fire, scorched blocks or molten rock. save and
 * load let an unfinished blast continue after a reload, and saves in the old format hand all work
 * to LegacyCraterCursor.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import com.lorrovia.myorderliness.nuclear.ModMoltenRock;
import com.lorrovia.myorderliness.nuclear.NuclearConfig;
import com.lorrovia.myorderliness.nuclear.network.ClientboundNuclearBlastPacket;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NuclearBlast {
    public static final int EFFECT_DURATION = 1600;

    /**
     * step moves from one phase to the next with phase++, so these values must stay consecutive in
     * this order.
     */
    private static final int CACHE = 0;
    private static final int DESTROY = 1;
    private static final int HEAT = 2;
    private static final int DONE = 3;
    /**
     * Turning by this angle between consecutive rays, about 2.39996 radians, spreads the ray
     * directions evenly over the sphere without clustering.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    public final Vec3 center;
    public final float radius;
    public final long seed;
    public final long started;
    public final boolean hydrogen;
    /**
     * This is the fraction of the radius, measured horizontally, inside which rock may melt. It is
     * 0 unless the blast is hydrogen.
     */
    private double meltFraction;
    /**
     * Holds x/z columns, packed with y set to 0, where DESTROY removed base stone below the
     * center. HEAT melts only inside these columns.
     */
    private final LongOpenHashSet meltColumns = new LongOpenHashSet();
    private NuclearBlastParameters parameters;
    /**
     * For each ray, this is the distance at which the last solid block was exited during CACHE.
     * DESTROY stops each ray at that distance.
     */
    private final float[] reaches;
    private int phase;
    private int rayIndex;
    private BlastRay ray;
    private double energy;
    /**
     * This is the exit distance of the most recent non-air block the current CACHE ray passed
     * through. endRay stores it as that ray's reach.
     */
    private double lastReach;
    private long removed;
    /**
     * Consecutive ray or heat steps usually stay in one chunk. Reusing this avoids a chunk lookup
     * per block.
     */
    private LevelChunk cachedChunk;
    private Explosion resistanceContext;
    /**
     * These fields hold the HEAT cursor. ring is the square ring's distance from the center, edge
     * is the position along that ring, and heatStage 1 means the fire pass for heatGround is still
     * due.
     */
    private int ring, edge, heatStage;
    private BlockPos heatGround;
    private LegacyCraterCursor legacy;
    private boolean ignited;

    public NuclearBlast(Vec3 center, float radius, long seed, long started) {
        // Takes all settings from the config but overrides the radius. The damage passed in is
        // simply the config damage again.
        this(center, NuclearBlastParameters.fromConfig().withRadiusAndDamage(
                radius, NuclearBlastParameters.fromConfig().damage()), seed, started);
    }

    public NuclearBlast(Vec3 center, NuclearBlastParameters parameters, long seed, long started) {
        this(center, parameters, seed, started, false);
    }

    public NuclearBlast(
        Vec3 center,
        NuclearBlastParameters parameters,
        long seed,
        long started,
        boolean hydrogen
    ) {
        if (!Double.isFinite(center.x) || !Double.isFinite(center.y) || !Double.isFinite(center.z)) {
            throw new IllegalArgumentException("Invalid blast center");
        }
        this.center = center;
        this.parameters = parameters;
        this.radius = parameters.radius();
        this.seed = seed;
        this.started = started;
        this.hydrogen = hydrogen;
        this.meltFraction = hydrogen ? NuclearConfig.HydrogenMeltFraction.get() : 0.0;
        // The ray count scales with the disk area. For example, radius 10 at density 1 gives
        // ceil(314.16) = 315 rays. Without terrain damage there are no rays, and the blast starts
        // directly in HEAT.
        reaches = new float[parameters.terrainDamage()
            ? (int) Math.ceil(Math.PI * radius * radius * parameters.rayDensity()) : 0];
        if (!parameters.terrainDamage()) phase = HEAT;
    }

    public NuclearBlastParameters parameters() { return parameters; }

    public String phaseName() {
        return legacy != null ? "legacy" : switch (phase) {
            case CACHE -> "cache";
            case DESTROY -> "destroy";
            case HEAT -> "heat";
            default -> "done";
        };
    }

    public int rayCount() { return reaches.length; }
    /**
     * During CACHE this counts the rays finished so far. Once CACHE is over, every ray has its
     * reach.
     */
    public int computedRays() { return phase == CACHE ? rayIndex : reaches.length; }

    public void ignite(ServerLevel level, float damage, Entity source) {
        if (ignited) return;
        // Replaces the damage before the single ignite. After ignition, later calls change
        // nothing.
        parameters = parameters.withRadiusAndDamage(radius, damage);
        ignite(level, source);
    }

    public void ignite(ServerLevel level, Entity source) {
        if (ignited) return;
        // The flag makes entity effects happen only once, even across repeated calls or a reloaded
        // save. The packet radius is at least 512 blocks and otherwise 8 times the radius, so
        // radius 100 reaches 800.
        ignited = true;
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z,
            Math.max(512f, radius * 8f), packet(0));

        double range = radius * parameters.damageRange();
        // Damage is credited to the shooter's living owner only when the source is a projectile.
        // Otherwise no owner is set.
        LivingEntity owner = source instanceof Projectile projectile
            && projectile.getOwner() instanceof LivingEntity living ? living : null;
        // The search box is a cube, and the source entity itself is excluded. Corners outside the
        // sphere are dropped by the distance check below.
        for (Entity entity : level.getEntities(source, new AABB(center, center).inflate(range),
            e -> e.isAlive() && !e.isSpectator())) {
            double distance = entity.getBoundingBox().getCenter().distanceTo(center);
            if (distance >= range) continue;
            // With falloff 2, an entity at half range gets (0.5)^2 = 0.25, multiplied by its
            // exposure. Fully blocked entities get 0 and are skipped.
            double scale = Math.pow(1.0 - distance / range, parameters.damageFalloff())
                * NuclearBlastResistance.exposure(level, center, entity, parameters);
            if (scale <= 0.0) continue;
            if (parameters.damage() > 0f) {
                entity.hurt(level.damageSources().explosion(source, owner),
                    (float) (parameters.damage() * scale));
            }
            Vec3 direction = entity.getBoundingBox().getCenter().subtract(center).normalize();
            entity.setDeltaMovement(entity.getDeltaMovement()
                .add(direction.scale(parameters.knockback() * scale))
                .add(0.0, parameters.knockback() * scale / 6.0, 0.0));
            // Marks the changed velocity so the server sends it to the client.
            entity.hurtMarked = true;
            if (parameters.entityFireSeconds() > 0.0) {
                entity.igniteForSeconds((float) (parameters.entityFireSeconds() * scale));
            }
        }
    }

    public ClientboundNuclearBlastPacket packet(int age) {
        return new ClientboundNuclearBlastPacket(center, radius, seed, age, hydrogen);
    }

    public boolean finished() { return legacy != null ? legacy.finished() : phase == DONE; }
    public long removedBlocks() { return legacy != null ? legacy.removed : removed; }

    /**
     * Returns how many blocks this call changed. In CACHE each call examines one block or skips
     * one all-air section, and in DESTROY each call handles one block or section.
     */
    public int step(ServerLevel level) {
        if (legacy != null) return legacy.step(level);
        if (phase == DONE) return 0;
        if (phase == HEAT) return heat(level);
        if (ray == null) {
            // Every ray is done. From CACHE this moves to DESTROY, and from DESTROY to HEAT. The
            // ray index restarts and the chunk cache is dropped.
            if (rayIndex >= reaches.length) {
                phase++;
                rayIndex = 0;
                cachedChunk = null;
                return 0;
            }
            // A ray that never passed a solid block has reach 0 and is skipped in DESTROY.
            if (phase == DESTROY && reaches[rayIndex] <= 0f) {
                rayIndex++;
                return 0;
            }
            Vec3 direction = direction(rayIndex);
            // CACHE probes the full radius. DESTROY only walks out to the reach stored for this
            // ray.
            ray = new BlastRay(center, direction, phase == CACHE ? radius : reaches[rayIndex]);
            // noise lies in [0,1), so the factor lies in [1-variation, 1+variation). For example,
            // strength 100, variation 0.2 and noise 0.75 give 110. Energy is only drawn down
            // during CACHE.
            energy = parameters.strength() * (1.0 + parameters.variation()
                * ((noise(rayIndex, 17) * 2.0) - 1.0));
            lastReach = 0.0;
        }

        if (ray.finished() || ray.pos.getY() < level.getMinBuildHeight()
            || ray.pos.getY() >= level.getMaxBuildHeight()) {
            endRay();
            return 0;
        }

        LevelChunk chunk = chunk(level, ray.pos);
        // An all-air chunk section is crossed in one seek to where the ray leaves it. CACHE still
        // charges air loss for the distance skipped.
        if (chunk.getSection(chunk.getSectionIndex(ray.pos.getY())).hasOnlyAir()) {
            double end = ray.sectionExit();
            if (phase == CACHE) energy -= parameters.airLoss() * Math.max(0.0, end - ray.distance);
            ray.seek(end);
            if (ray.finished() || phase == CACHE && energy <= 0.0) endRay();
            return 0;
        }

        BlockState state = chunk.getBlockState(ray.pos);
        if (phase == CACHE) {
            if (state.isAir()) {
                energy -= parameters.airLoss() * ray.length();
                ray.advance();
                if (ray.finished() || energy <= 0.0) endRay();
                return 0;
            }
            // The resistance context is built lazily on the first solid block and reused for the
            // rest of CACHE.
            if (resistanceContext == null) {
                resistanceContext = NuclearBlastResistance.context(level, center, radius);
            }
            double resistance = NuclearBlastResistance.resistance(level, ray.pos, state,
                parameters, resistanceContext);
            // A non-finite resistance, such as an infinite one, stops the ray at once. The reach
            // stays at the last block already passed.
            if (!Double.isFinite(resistance)) {
                endRay();
                return 0;
            }
            energy -= NuclearBlastResistance.loss(resistance, ray.distance, ray.length(), parameters);
            if (energy <= 0.0) {
                endRay();
                return 0;
            }
            if (!state.isAir()) lastReach = ray.exit();
            ray.advance();
            if (ray.finished()) endRay();
            return 0;
        }

        int changes = 0;
        // Blocks with negative destroy speed, such as bedrock, are left in place. The flags update
        // clients without neighbor updates and drop no items.
        if (!state.isAir() && state.getDestroySpeed(level, ray.pos) >= 0f
            && level.setBlock(ray.pos, Blocks.AIR.defaultBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)) {
            removed++;
            changes = 1;
            // Columns are recorded only for hydrogen blasts, for base stone below the center,
            // within radius*meltFraction horizontally. For example, radius 40 with fraction 0.5
            // allows up to 20 blocks out.
            if (hydrogen && meltFraction > 0.0 && ray.pos.getY() < center.y
                && (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER))
                && Math.hypot(ray.pos.getX() + 0.5 - center.x,
                ray.pos.getZ() + 0.5 - center.z) <= radius * meltFraction) {
                meltColumns.add(BlockPos.asLong(ray.pos.getX(), 0, ray.pos.getZ()));
            }
        }
        ray.advance();
        if (ray.finished()) endRay();
        return changes;
    }

    private LevelChunk chunk(ServerLevel level, BlockPos pos) {
        // Shifting block coordinates right by 4 gives chunk coordinates, since chunks are 16
        // blocks wide.
        int x = pos.getX() >> 4, z = pos.getZ() >> 4;
        if (cachedChunk == null || cachedChunk.getPos().x != x || cachedChunk.getPos().z != z) {
            cachedChunk = level.getChunk(x, z);
        }
        return cachedChunk;
    }

    private Vec3 direction(int index) {
        // The y values are evenly spaced from near 1 down to near -1. For 4 rays they are 0.75,
        // 0.25, -0.25 and -0.75. Directions depend only on index and seed, so DESTROY and a
        // reloaded blast rebuild the same rays.
        double y = 1.0 - 2.0 * (index + 0.5) / reaches.length;
        // The top 53 bits of the seed become a fraction in [0,1) of a full turn. This rotates the
        // whole pattern for each seed.
        double angle = (index * GOLDEN_ANGLE) + (seed >>> 11) * 0x1p-53 * Math.PI * 2.0;
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    private void endRay() {
        if (phase == CACHE) {
            float end = (float) lastReach;
            // The cast to float can round upward. In that case the next lower float is stored, so
            // DESTROY never walks past the measured reach.
            reaches[rayIndex] = end > lastReach ? Math.nextDown(end) : end;
        }
        rayIndex++;
        ray = null;
    }

    private int heat(ServerLevel level) {
        // HEAT ends when no heat effect is enabled, or when the ring has passed
        // ceil(radius*thermalRange).
        if (!(parameters.fireEnabled() || parameters.scorchEnabled() || meltFraction != 0.0)
            || ring > Math.ceil(radius * parameters.thermalRange())) {
            phase = DONE;
            cachedChunk = null;
            return 0;
        }
        // This is the second call for the same ground block, which may light fire on top of it if
        // the noise roll passes and the space is empty.
        if (heatStage == 1) {
            BlockPos firePos = heatGround.above();
            boolean light = parameters.fireEnabled()
                && noise(heatGround.getX(), heatGround.getZ()) < parameters.fireChance()
                && level.isEmptyBlock(firePos);
            // The cursor advances before the fire is placed, so a failed placement cannot stall
            // the walk.
            nextHeat();
            if (light) {
                BlockState fire = BaseFireBlock.getState(level, firePos);
                if (fire.canSurvive(level, firePos) && level.setBlock(firePos, fire, Block.UPDATE_ALL)) {
                    return 1;
                }
            }
            return 0;
        }

        int dx, dz;
        if (ring == 0) dx = dz = 0;
        else {
            // Ring r has 8r cells walked as four sides of 2r. For ring 1, edges 0 to 7 give
            // (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
            int side = edge / (ring * 2);
            int along = edge % (ring * 2);
            dx = switch (side) { case 0 -> -ring + along; case 1 -> ring; case 2 -> ring - along; default -> -ring; };
            dz = switch (side) { case 0 -> -ring; case 1 -> -ring + along; case 2 -> ring; default -> ring - along; };
        }
        // Square corners outside the thermal circle are skipped.
        if (Math.hypot(dx, dz) > radius * parameters.thermalRange()) { nextHeat(); return 0; }

        int x = (int) Math.floor(center.x) + dx, z = (int) Math.floor(center.z) + dz;
        // The heightmap gives the first y above the top motion-blocking block that is not leaves.
        // Subtracting 1 selects that top block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        heatGround = new BlockPos(x, y, z);
        BlockState ground = level.getBlockState(heatGround);
        if (ground.isAir() || !ground.getFluidState().isEmpty()
            || !ground.isSolidRender(level, heatGround)
            || Vec3.atCenterOf(heatGround).distanceTo(center) > radius * parameters.thermalRange()) {
            nextHeat(); return 0;
        }
        // The ground is affected only if nothing solid lies between the center and the space above
        // it. Fluids do not block the line.
        BlockHitResult sight = level.clip(new ClipContext(center, Vec3.atCenterOf(heatGround.above()),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (sight.getType() != HitResult.Type.MISS) { nextHeat(); return 0; }
        boolean stone = ground.is(BlockTags.BASE_STONE_OVERWORLD) || ground.is(BlockTags.BASE_STONE_NETHER);
        boolean unbreakable = ground.getDestroySpeed(level, heatGround) < 0f;
        // Melting needs a column recorded during DESTROY, stone or bedrock, a position inside the
        // melt distance, and a height below the center. Over bedrock, molten rock goes into the
        // space above, and only if that space is empty.
        if (hydrogen && parameters.terrainDamage() && meltColumns.contains(BlockPos.asLong(x, 0, z))
            && (stone || ground.is(Blocks.BEDROCK))
            && Math.hypot(dx, dz) <= radius * meltFraction && heatGround.getY() < center.y) {
            BlockPos target = unbreakable ? heatGround.above() : heatGround;
            nextHeat();
            if (unbreakable && !level.isEmptyBlock(target)) return 0;
            return level.setBlock(target, ModMoltenRock.BLOCK.get().defaultBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS) ? 1 : 0;
        }
        if (unbreakable) { nextHeat(); return 0; }

        // heatStage is set before scorching, so the next call still runs the fire pass on this
        // same ground, even if it was charred.
        heatStage = 1;
        boolean natural = ground.is(BlockTags.DIRT) || ground.is(BlockTags.BASE_STONE_OVERWORLD)
            || ground.is(BlockTags.BASE_STONE_NETHER) || ground.is(BlockTags.SAND);
        // The inputs (x,~z) and (~x,z) give rolls independent of the fire roll at (x,z).
        if (parameters.scorchEnabled() && natural && noise(x, ~z) < parameters.scorchChance()) {
            double roll = noise(~x, z);
            // For example, with magmaChance 0.1, a roll of 0.05 gives magma, 0.3 gives basalt and
            // 0.6 gives blackstone. If magmaChance is 0.42 or more, basalt never appears.
            BlockState charred = roll < parameters.magmaChance()
                ? Blocks.MAGMA_BLOCK.defaultBlockState()
                : roll < 0.42 ? Blocks.BASALT.defaultBlockState()
                : Blocks.BLACKSTONE.defaultBlockState();
            if (level.setBlock(heatGround, charred,
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)) return 1;
        }
        return 0;
    }

    private void nextHeat() {
        heatStage = 0;
        heatGround = null;
        // Ring 0 is the single center cell. Any other ring moves to the next one after 8*ring
        // edges.
        if (ring == 0 || ++edge >= ring * 8) { ring++; edge = 0; }
    }

    private double noise(int x, int z) {
        // Mixes the seed with scaled x and z, then applies xor-shift and multiply rounds. The top
        // 53 bits are scaled into [0,1), so equal inputs always give equal rolls.
        long v = seed ^ (x * 341873128712L) ^ (z * 132897987541L);
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return ((v ^ (v >>> 31)) >>> 11) * 0x1p-53;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", center.x); tag.putDouble("Y", center.y); tag.putDouble("Z", center.z);
        tag.putFloat("Radius", radius); tag.putLong("Seed", seed); tag.putLong("Started", started);
        // A legacy blast writes its own progress, and none of the fields below are stored.
        if (legacy != null) {
            legacy.save(tag);
            return tag;
        }
        tag.putInt("Algorithm", 2);
        tag.put("Parameters", parameters.save());
        tag.putBoolean("Ignited", ignited);
        tag.putBoolean("Hydrogen", hydrogen);
        tag.putDouble("MeltFraction", meltFraction);
        if (hydrogen) tag.putLongArray("MeltColumns", meltColumns.toLongArray());
        tag.putInt("Phase", phase); tag.putInt("RayIndex", rayIndex);
        tag.putDouble("Energy", energy); tag.putDouble("LastReach", lastReach);
        if (ray != null) {
            CompoundTag cursor = new CompoundTag();
            ray.save(cursor);
            tag.put("Ray", cursor);
        }
        // Only reaches that are already computed are written, which matches what load expects. Raw
        // float bits keep each value exact.
        int count = phase == CACHE ? rayIndex : reaches.length;
        int[] bits = new int[count];
        for (int i = 0; i < count; i++) bits[i] = Float.floatToRawIntBits(reaches[i]);
        tag.putIntArray("Reaches", bits);
        tag.putLong("Removed", removed);
        tag.putInt("Ring", ring); tag.putInt("Edge", edge); tag.putInt("HeatStage", heatStage);
        if (heatGround != null) tag.putLong("HeatGround", heatGround.asLong());
        return tag;
    }

    public static NuclearBlast load(CompoundTag tag) {
        Vec3 center = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        // A missing Algorithm key reads as 0 and is treated as legacy. Such blasts count as
        // ignited, so entity damage is not applied again.
        if (tag.getInt("Algorithm") == 0) {
            NuclearBlast blast = new NuclearBlast(center, tag.getFloat("Radius"),
                tag.getLong("Seed"), tag.getLong("Started"));
            blast.legacy = new LegacyCraterCursor(center, blast.radius, blast.seed, tag);
            blast.ignited = true;
            return blast;
        }
        if (tag.getInt("Algorithm") != 2) throw new IllegalArgumentException("Unknown nuclear algorithm");

        // The constructor rebuilds the reaches array from the saved parameters. The saved progress
        // must therefore fit that length.
        NuclearBlast blast = new NuclearBlast(center, NuclearBlastParameters.load(tag.getCompound("Parameters")),
            tag.getLong("Seed"), tag.getLong("Started"), tag.getBoolean("Hydrogen"));
        blast.meltFraction = tag.getDouble("MeltFraction");
        if (!Double.isFinite(blast.meltFraction) || blast.meltFraction < 0.0
            || blast.meltFraction > 0.75) {
            throw new IllegalArgumentException("Invalid molten radius");
        }
        for (long column : tag.getLongArray("MeltColumns")) blast.meltColumns.add(column);
        blast.ignited = tag.getBoolean("Ignited");
        blast.phase = tag.getInt("Phase"); blast.rayIndex = tag.getInt("RayIndex");
        blast.energy = tag.getDouble("Energy"); blast.lastReach = tag.getDouble("LastReach");
        if (blast.phase < CACHE || blast.phase > DONE || blast.rayIndex < 0
            || blast.rayIndex > blast.reaches.length || !Double.isFinite(blast.energy)
            || !Double.isFinite(blast.lastReach)) {
            throw new IllegalArgumentException("Invalid saved nuclear progress");
        }
        int[] bits = tag.getIntArray("Reaches");
        // This expected count must match the count written by save. CACHE stores only the reaches
        // finished so far.
        int expected = blast.phase == CACHE ? blast.rayIndex : blast.reaches.length;
        if (bits.length != expected) throw new IllegalArgumentException("Incomplete saved nuclear endpoints");
        for (int i = 0; i < bits.length; i++) {
            blast.reaches[i] = Float.intBitsToFloat(bits[i]);
            if (!Float.isFinite(blast.reaches[i]) || blast.reaches[i] < 0f || blast.reaches[i] > blast.radius) {
                throw new IllegalArgumentException("Invalid saved endpoint");
            }
        }
        if (tag.contains("Ray")) {
            // A saved ray is rebuilt from its deterministic direction and limit, then gets its
            // progress back. This is only valid in CACHE or DESTROY with an index in range.
            if (blast.rayIndex >= blast.reaches.length || blast.phase > DESTROY) {
                throw new IllegalArgumentException("Invalid saved ray index");
            }
            blast.ray = new BlastRay(center, blast.direction(blast.rayIndex),
                blast.phase == CACHE ? blast.radius : blast.reaches[blast.rayIndex]);
            blast.ray.restore(tag.getCompound("Ray"));
        }
        blast.removed = tag.getLong("Removed");
        blast.ring = tag.getInt("Ring"); blast.edge = tag.getInt("Edge");
        blast.heatStage = tag.getInt("HeatStage");
        if (tag.contains("HeatGround")) blast.heatGround = BlockPos.of(tag.getLong("HeatGround"));
        // Stage 1 means the fire pass is still due, and that pass needs the ground position.
        if (blast.heatStage == 1 && blast.heatGround == null) {
            throw new IllegalArgumentException("Invalid saved thermal cursor");
        }
        return blast;
    }
}
