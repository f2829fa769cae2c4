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

    public void grabMouse() {
        if (Minecraft.getInstance().isWindowActive()) mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** The window's cursor callback: motion is buffered while the mouse is grabbed. */
    public void onMove(long window, double x, double y) {
        if (mouseGrabbed && Minecraft.getInstance().isWindowActive()) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    /** Once a frame: the buffered motion turns the player (default sensitivity, a factor of 1) and is cleared. */
    public void turnPlayer() {
        var minecraft = Minecraft.getInstance();
        double dx = accumulatedDX, dy = accumulatedDY;
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
        if (mouseGrabbed && minecraft.isWindowActive() && minecraft.player != null) minecraft.player.turn(dx, dy);
    }
}
