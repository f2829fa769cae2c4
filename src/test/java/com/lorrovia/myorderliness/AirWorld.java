package com.lorrovia.myorderliness;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.register.ModEntities;

import java.nio.file.Path;
import java.util.List;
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

/** A client-side world for the aircraft jobs: a commander at a permit's menus, crews in their vehicles, widgets clicked and typed into. */
public final class AirWorld {
    public static MinecraftServer server;
    public static ServerLevel level;
    public static ServerPlayer player;

    private AirWorld() {
    }

    public static void boot(Path dir) {
        server = TestHost.boot(dir, net.neoforged.api.distmarker.Dist.CLIENT);
        level = server.overworld();
        player = TestHost.join(server, "Commander");
        player.moveTo(0.5, 64, -8.5);
        TestHost.connect(player);
    }

    public static void floor(int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
    }

    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z, float yaw) {
        T entity = type.create(level);
        entity.moveTo(x, y, z, yaw, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    /** An air-force soldier of the commander seated in the vehicle (the next free seat). */
    public static AirForceEntity crew(VehicleEntity vehicle, Player commander) {
        AirForceEntity soldier = spawn(ModEntities.AIR_FORCE.get(), vehicle.getX() + 2, vehicle.getY(), vehicle.getZ(), 0);
        soldier.setCommander(commander);
        soldier.startRiding(vehicle);
        return soldier;
    }

    public static class Raider extends Monster {
        public Raider(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }

    public static Raider raider(double x, double y, double z) {
        return spawn(EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("raider"), x, y, z, 0);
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

    /** Ticks until the condition holds, at most max ticks; the ticks it took. */
    public static int tickUntil(BooleanSupplier done, int max) {
        int n = 0;
        while (!done.getAsBoolean() && n < max) {
            tick(1);
            n++;
        }
        return n;
    }

    /** The open screen's widgets in the order it added them. */
    @SuppressWarnings("unchecked")
    public static <W extends AbstractWidget> W widget(int index) {
        return (W) Minecraft.getInstance().screen.renderables.get(index);
    }

    /** A mouse click on the widget, at the first point over it. */
    public static void click(AbstractWidget w) {
        var screen = Minecraft.getInstance().screen;
        for (int y = 0; y < screen.height; y++) for (int x = 0; x < screen.width; x++)
            if (w.isMouseOver(x, y)) {
                screen.mouseClicked(x, y, 0);
                return;
            }
        throw new AssertionError("widget not clickable");
    }

    public static void type(EditBox box, String text) {
        click(box);
        for (int i = box.getValue().length(); i > 0; i--) box.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
    }

    public static void type(List<EditBox> boxes, String... texts) {
        for (int i = 0; i < texts.length; i++) type(boxes.get(i), texts[i]);
    }
}
