/*
 * Tracks which selected vehicles can fly, which aircraft action is chosen, and altitude changes
 * made with the scroll wheel. Scrolling writes the new altitude into two maps: edits, which
 * altitude() shows at once until the server reports the same height, and pending, which queues it
 * for sending. tick() sends one grouped order at most every fourth tick, and flush() empties the
 * queue at once. The chosen action is checked against the actions all selected aircraft share, so
 * it falls back to 20 when the selection no longer allows it.
 */
package com.lorrovia.myorderliness.rts.client;

import com.lorrovia.myorderliness.rts.RtsAircraftTasks;
import com.lorrovia.myorderliness.rts.RtsOrder;
import com.lorrovia.myorderliness.rts.RtsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side aircraft actions and altitude edits. */
public final class RtsAirControls {
    /**
     * Optimistic altitude per aircraft, kept until it has been sent and the reported altitude
     * matches it, or until the unit disappears.
     */
    private final Map<UUID, Integer> edits = new HashMap<>();
    /**
     * Altitudes not yet sent; insertion order decides which target goes out first, and putting an
     * existing key again keeps its place.
     */
    private final Map<UUID, Integer> pending = new LinkedHashMap<>();
    private int sendIn;
    /**
     * Fractional scroll left over after whole steps are taken out.
     */
    private double wheel;
    private int action = 20;
    private int amount = 1;

    /** The selected vehicles that can fly, read live. */
    public List<UUID> aircraft() {
        return RtsClient.SELECTION.vehicles().stream().filter(id -> {
            var unit = RtsClient.unit(id);
            // Both bits of mask 6 must be set; a vehicle missing from the client's unit table is
            // skipped.
            return unit != null && (unit.flags() & 6) == 6;
        }).toList();
    }

    public boolean available() { return !aircraft().isEmpty(); }

    /** Whether patrol is the chosen action. */
    public boolean patrol() { return action == 21; }
    public void patrol(boolean value) { action = value ? 21 : 20; }

    /** The chosen aircraft action, if all selected aircraft can still execute it. */
    public int action() { return actions().contains(action) ? action : 20; }
    public void action(int value) { action = value; }

    public int amount() { return amount; }
    public void amount(int value) { amount = value; }

    /** The actions every selected aircraft can execute. */
    public List<Integer> actions() {
        if (!available()) return List.of(20);
        var common = -1;
        // Starts from -1 (all bits set) and ANDs in each aircraft's flags, so only flags shared by
        // every aircraft remain.
        for (var id : aircraft()) common &= RtsClient.unit(id).flags();
        var result = new ArrayList<>(RtsAircraftTasks.actions(common));
        // Patrol (21), when offered, moves to the front; otherwise remove returns false and the
        // order stays as it was.
        if (result.remove(Integer.valueOf(21))) result.addFirst(21);
        return List.copyOf(result);
    }

    /** Reported altitude, or the optimistic edit if it is still in flight. */
    public int altitude() {
        var ids = aircraft();
        if (ids.isEmpty()) return 0;
        // The first selected aircraft stands for the group, since scroll() gives every selected
        // aircraft the same target.
        var id = ids.getFirst();
        return edits.getOrDefault(id, RtsClient.unit(id).altitude());
    }

    public boolean scroll(double amount) {
        var ids = aircraft();
        if (ids.isEmpty()) return false;
        wheel += amount;
        // The cast truncates toward zero: 0.4 then 0.7 gives delta 1 with about 0.1 carried, and
        // -1.3 gives -1 with -0.3 carried.
        var delta = (int) wheel;
        wheel -= delta;
        // Returns true while aircraft are selected, even when only a partial step has been
        // collected.
        if (delta == 0) return true;

        ClientLevel level = Minecraft.getInstance().level;
        // The first aircraft's shown altitude plus the whole steps, held between two above the
        // minimum build height and 128 above the maximum.
        var y = Math.clamp((long) altitude() + delta,
                level.getMinBuildHeight() + 2, level.getMaxBuildHeight() + 128);
        for (var id : ids) {
            edits.put(id, y);
            pending.put(id, y);
        }
        return true;
    }

    public void tick() {
        // Drops an edit once it is sent and confirmed, or when the unit is gone.
        edits.entrySet().removeIf(e -> {
            var unit = RtsClient.unit(e.getKey());
            return unit == null || !pending.containsKey(e.getKey()) && unit.altitude() == e.getValue();
        });

        // After a send three ticks are skipped, so orders go out at most every fourth tick.
        if (sendIn > 0) {
            sendIn--;
            return;
        }
        if (pending.isEmpty()) return;
        sendNext();
        sendIn = 3;
    }

    private void sendNext() {
        // Takes the oldest queued altitude and gathers every aircraft waiting for that same value,
        // at most 2048 per order.
        int y = pending.values().iterator().next();
        var ids = pending.entrySet().stream()
                .filter(e -> e.getValue() == y)
                .map(Map.Entry::getKey)
                .limit(2048L)
                .toList();
        PacketDistributor.sendToServer(new RtsOrder(8, ids, Vec3.ZERO, y), new CustomPacketPayload[0]);
        // Only the sent ids are removed; aircraft past the cap or with another altitude stay
        // queued, and the first entry always matches, so flush() ends.
        ids.forEach(pending::remove);
    }

    /** Sends all pending altitude changes at once. */
    public void flush() {
        while (!pending.isEmpty()) sendNext();
    }
}
