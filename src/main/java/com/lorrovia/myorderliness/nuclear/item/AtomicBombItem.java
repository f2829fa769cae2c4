/*
 * Spawns a physics-driven bomb entity when the item is used on a block, and supplies the GeckoLib
 * render hooks. On the server, useOn finds a spawn point and builds the entity through the
 * overridable createBomb. It then copies owner, yaw and motion from the player if there is one,
 * adds the entity to the level and takes one item from non-creative players.
 */
package com.lorrovia.myorderliness.nuclear.item;

import com.lorrovia.myorderliness.nuclear.client.item.AtomicBombItemRenderer;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
import com.lorrovia.myorderliness.nuclear.physics.BombFlightPhysics;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AtomicBombItem extends Item implements GeoItem {
    /**
     * Animation state that GeckoLib reads through getAnimatableInstanceCache, created once with
     * this item as its owner.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AtomicBombItem(Item.Properties properties) {
        super(properties);
    }

    @NotNull
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        Direction face = context.getClickedFace();

        // The client reports success without spawning anything, so only the server creates the
        // entity.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Centers on the block beside the clicked face, then lifts one block: clicking the top of
        // (10, 64, 5) gives (10.5, 66.5, 5.5).
        Vec3 spawnPos = Vec3.atCenterOf(clickedPos.relative(face)).add(0.0, 1.0, 0.0);
        PhysicsAtomicBombEntity bomb = createBomb(level, spawnPos);
        // With no player, the bomb gets no owner, yaw or motion here and keeps what createBomb
        // gave it.
        if (context.getPlayer() != null) {
            bomb.setOwner(context.getPlayer().getUUID());
            bomb.setYRot(context.getPlayer().getYRot());
            bomb.setDeltaMovement(BombFlightPhysics.inheritedVelocity(context.getPlayer()));
            bomb.refreshDimensions();
        }
        level.addFreshEntity(bomb);
        // The stack shrinks only for a present, non-creative player, so uses with no player leave
        // it untouched.
        if (context.getPlayer() != null && !context.getPlayer().isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Hook for which entity to spawn at the computed point; HydrogenBombItem overrides it.
     */
    protected PhysicsAtomicBombEntity createBomb(Level level, Vec3 position) {
        return PhysicsAtomicBombEntity.create(level, position.x, position.y, position.z);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private AtomicBombItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Builds the renderer on first request and reuses that instance for later calls
                // through this provider.
                if (renderer == null) {
                    renderer = new AtomicBombItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
