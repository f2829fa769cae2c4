// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    public void setPickupItemStack(ItemStack stack) { pickupItemStack = stack; }

    public double getBaseDamage() { return baseDamage; }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only damage and pickup item are saved; the game's arrow also saves its pickup rule, crit
        // flag and ground state.
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        if (tag.contains("item")) pickupItemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
    }
}
