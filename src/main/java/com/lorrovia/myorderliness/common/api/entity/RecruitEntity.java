/*
 * Runs a basic soldier whose only goal is formation-following at top priority: it registers no
 * attack, targeting, stroll or vehicle goals of its own.
 */
package com.lorrovia.myorderliness.common.api.entity;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.goal.FormationGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RecruitEntity extends AbstractSoldier {

    public RecruitEntity(EntityType<? extends AbstractSoldier> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getSoldierType() { return SoldierType.RECRUIT; }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FormationGoal(this, 1.0));
    }
}
