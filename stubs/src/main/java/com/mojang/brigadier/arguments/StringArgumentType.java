// Stand-in for Mojang Brigadier (com.mojang.brigadier): only the members the mod calls, written from its calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    public String parse(StringReader reader) {
        if (!greedy) return reader.readUnquotedString();
        String s = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return s;
    }
}
