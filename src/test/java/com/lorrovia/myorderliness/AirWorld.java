package com.lorrovia.myorderliness;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.register.ModEntities;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;

/** The aircraft jobs' world: a commander playing on the client, crews in their vehicles, screens clicked and typed into. */
public final class AirWorld {
    public static MinecraftServer server;
    public static ServerLevel level;
    public static ServerPlayer player;

    private AirWorld() {
    }

    public static void boot(Path dir, int floor) {
        server = TestHost.boot(dir, Dist.CLIENT);
        level = server.overworld();
        player = TestHost.join(server, "Commander");
        player.moveTo(0.5, 64, -8.5);
        TestHost.connect(player);
        for (int x = -floor; x <= floor; x++) for (int z = -floor; z <= floor; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
    }

    /**
     * A vehicle comes charged to its capacity: aircraft whose capacity the mod raises (AH-6, Mi-28, A-10, Ju-87) must hold
     * energy for their crews to take control and take off.
     */
    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level);
        entity.moveTo(x, y, z, 0, 0);
        if (entity instanceof VehicleEntity vehicle) vehicle.getEnergyStorage().receiveEnergy(vehicle.getMaxEnergy(), false);
        level.addFreshEntity(entity);
        return entity;
    }

    /** An air-force soldier of the commander in the vehicle's next seat. */
    public static AirForceEntity crew(VehicleEntity vehicle, Player commander) {
        AirForceEntity soldier = spawn(ModEntities.AIR_FORCE.get(), vehicle.getX() + 2, vehicle.getY(), vehicle.getZ());
        soldier.setCommander(commander);
        soldier.startRiding(vehicle);
        return soldier;
    }

    /** A soldier authorized with the permit in hand, then seated (and bound) by an RTS crew order. */
    public static AirForceEntity board(VehicleEntity vehicle, int seat) {
        AirForceEntity soldier = spawn(ModEntities.AIR_FORCE.get(), vehicle.getX() + 4, 64, vehicle.getZ());
        soldier.setCommander(player);
        useOn(soldier, true);
        soldier.rtsBoarding().assign(vehicle, seat);
        tickUntil(soldier::isPassenger, 100);
        return soldier;
    }

    public static class Raider extends Monster {
        public Raider(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }

    public static Raider raider(double x, double z) {
        return spawn(EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("raider"), x, 64, z);
    }

    public static void hold(Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    public static void use() {
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
    }

    public static void useOn(Entity target, boolean sneak) {
        player.setShiftKeyDown(sneak);
        player.gameMode.interactOn(target, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
    }

    public static String lastMessage() {
        return ((TranslatableContents) player.getReceivedMessages().getLast().getContents()).getKey();
    }

    /** Server ticks, each followed by the client's screen tick. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.tick();
        }
    }

    public static void tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) tick(1);
    }

    /** The open screen's widgets in the order it added them. */
    @SuppressWarnings("unchecked")
    public static <W extends AbstractWidget> W widget(int index) {
        return (W) Minecraft.getInstance().screen.renderables.get(index);
    }

    /** A mouse click at the first point over the widget. */
    public static void click(int widget) {
        AbstractWidget w = widget(widget);
        var screen = Minecraft.getInstance().screen;
        for (int y = 0; y < screen.height; y++) for (int x = 0; x < screen.width; x++)
            if (w.isMouseOver(x, y)) {
                screen.mouseClicked(x, y, 0);
                return;
            }
        throw new AssertionError("widget not clickable");
    }

    /** Types the texts into the edit boxes from widget {@code first} on. */
    public static void type(int first, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            click(first + i);
            EditBox box = widget(first + i);
            for (int k = box.getValue().length(); k > 0; k--) box.keyPressed(259, 0, 0);
            for (char c : texts[i].toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
        }
    }
}
