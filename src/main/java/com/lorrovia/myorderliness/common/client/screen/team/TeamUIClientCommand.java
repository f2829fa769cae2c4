/*
 * Registers the client-side /teamui command, which queues TeamUIScreen to open on the client main
 * thread.
 */
package com.lorrovia.myorderliness.common.client.screen.team;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** /teamui 打开组队助手界面 */
@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class TeamUIClientCommand {
    private TeamUIClientCommand() {}

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("teamui").executes(ctx -> {
            // 不在命令回调内直接开屏，而是通过 execute 推迟到客户端主线程任务中执行
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new TeamUIScreen()));
            // Brigadier treats a positive result as success, and 1 is returned before the screen
            // has actually opened.
            return 1;
        }));
    }
}
