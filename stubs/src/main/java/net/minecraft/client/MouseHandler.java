// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;
    /** Cursor motion buffered while grabbed, until the game turns the player by it. */
    private double accumulatedDX;
    private double accumulatedDY;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
