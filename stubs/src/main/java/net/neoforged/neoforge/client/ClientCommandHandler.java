// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): the client's own command dispatcher, filled by RegisterClientCommandsEvent.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ClientCommandHandler() {
    }

    /** Built (and RegisterClientCommandsEvent posted) when the client first needs it. */
    public static synchronized CommandDispatcher<CommandSourceStack> getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        }
        return dispatcher;
    }

    /** A chat command (without its slash) runs here when a client command has its name; false sends it on to the server. */
    public static boolean runCommand(String command) {
        if (getDispatcher().getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        CommandSourceStack source = new CommandSourceStack(null, null, Minecraft.getInstance().player, 0);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
        return true;
    }
}
