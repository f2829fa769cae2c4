// Stand-in for Minecraft 1.21.1 (net.minecraft): a lightning bolt strikes the living entities around it for two ticks, then goes.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        if (--life < 0) {
            discard();
            return;
        }
        if (level() instanceof ServerLevel server) {
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (Entity e : level().getEntities(this, area, Entity::isAlive)) e.thunderHit(server, this);
        }
    }
}
