// Stand-in for Mojang Brigadier (com.mojang.brigadier): only the members the mod calls, written from its calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public boolean canRead() { return cursor < string.length(); }

    public char peek() { return string.charAt(cursor); }

    public void skip() { cursor++; }

    public String getRemaining() { return string.substring(cursor); }

    /**
     * Reads every character up to the next space; Brigadier stops at the first character outside
     * digits, letters, '_', '-', '.' and '+'.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + s + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        try { return Long.parseLong(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + s + "'"); }
    }

    static CommandSyntaxException error(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)).create(); }
}
