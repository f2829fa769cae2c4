// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * Unlike the game, equality is not taken from the wrapped goal, so GoalSelector keeps a goal added
 * twice as two entries.
 */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < getPriority(); }

    @Override
    public boolean canUse() { return goal.canUse(); }

    @Override
    public boolean canContinueToUse() { return goal.canContinueToUse(); }

    @Override
    public boolean isInterruptable() { return goal.isInterruptable(); }

    @Override
    public void start() {
        if (isRunning) return;
        isRunning = true;
        goal.start();
    }

    @Override
    public void stop() {
        if (!isRunning) return;
        isRunning = false;
        goal.stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }

    @Override
    public void tick() { goal.tick(); }

    @Override
    public void setFlags(EnumSet<Flag> flags) { goal.setFlags(flags); }

    @Override
    public EnumSet<Flag> getFlags() { return goal.getFlags(); }

    public boolean isRunning() { return isRunning; }

    public int getPriority() { return priority; }

    public Goal getGoal() { return goal; }
}
