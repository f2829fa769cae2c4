package com.lorrovia.myorderliness.t800.ai;

/**
 * Exposes the robot's health as energy, scaled to a capacity of 3,000,000.
 */
public final class CombatRobitEnergyContainer {
    private final T800BrainEntity robot;

    public CombatRobitEnergyContainer(T800BrainEntity robot) {
        this.robot = robot;
    }

    /**
     * Health fraction times 3,000,000, with negative health clamped; 10 of 20 health gives
     * 1,500,000.
     */
    public long getEnergy() {
        return (long) (Math.max(0F, robot.getHealth()) / robot.getMaxHealth()
                * 3E06F);
    }

    public boolean isEmpty() {
        return robot.getHealth() <= 0F;
    }

    // Reports the extractable amount without draining anything from the robot.
    public long extract(long amount, Action action, AutomationType automation) {
        // Negative requests yield 0.
        return Math.min(Math.max(0L, amount), getEnergy());
    }
}
