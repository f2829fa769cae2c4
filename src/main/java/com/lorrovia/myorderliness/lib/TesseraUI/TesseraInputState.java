package com.lorrovia.myorderliness.lib.TesseraUI;

/**
 * Text and caret of an input, kept apart from the widget so it survives rebuilds. cursor is the caret
 * index; selStart the other end of the selection (equal to cursor when nothing is selected).
 */
public final class TesseraInputState {
    public String text = "";
    public int cursor;
    public int selStart;
}
