package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.utils.FormationUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * RTS-driven formations: arrange selected soldiers into a formation around a clicked point.
 * Slots are placed through {@link FormationUtils} and each soldier joins through
 * {@link AbstractSoldier#joinFormation}.
 *
 * <p>Only soldiers on foot are accepted: passengers and vehicle-authorized soldiers are skipped,
 * and all members must be of the same kind as the first accepted soldier.</p>
 */
public final class RtsFormation {
    private RtsFormation() {}

    /**
     * Assemble {@code ids} into a formation whose anchor is the standing position at the clicked
     * {@code point}. Each soldier marches to its slot and joins the formation. All-or-nothing: one
     * slot without a standing position cancels the whole order before any unit moves.
     */
    public static int assemble(ServerPlayer player, List<UUID> ids, Vec3 point) {
        if (!RtsSessions.active(player) || !RtsSessions.validPoint(player, point)) return 0;
        Vec3 hub = RtsOrders.standing(player.serverLevel(), point);
        if (hub == null) return 0;

        ArrayList<AbstractSoldier> troops = new ArrayList<>();
        // The first accepted soldier sets the kind. Later soldiers of another kind are skipped.
        String kind = null;
        for (UUID id : new LinkedHashSet<>(ids)) {
            if (!(player.serverLevel().getEntity(id) instanceof AbstractSoldier s)
                    || !RtsSessions.selectable(player, s) || s.isPassenger()
                    || s.isVehicleAuthorized()) continue;
            String type = RtsSelection.kind(s);
            if (kind == null) kind = type;
            if (!Objects.equals(kind, type)) continue;
            troops.add(s);
        }

        BlockPos anchor = BlockPos.containing(hub);
        // The formation faces opposite to the player's facing, back toward the player.
        Direction facing = player.getDirection().getOpposite();
        ArrayList<Vec3> slots = new ArrayList<>();
        // Every slot is resolved before any soldier gets an order, so one slot without a standing
        // spot returns 0 with no unit moved.
        for (int i = 0; i < troops.size(); i++) {
            var raw = FormationUtils.computePosition(anchor, i, facing);
            Vec3 slot = RtsOrders.standing(player.serverLevel(), Vec3.atBottomCenterOf(raw));
            if (slot == null) return 0;
            slots.add(slot);
        }

        // The march target and the formation index share i, so each soldier walks to the slot it
        // joins.
        for (int i = 0; i < troops.size(); i++) {
            AbstractSoldier s = troops.get(i);
            // Soldiers without a commander are adopted by the ordering player.
            if (!s.hasCommander()) s.setCommander(player);
            s.rtsMove().order(slots.get(i));
            s.joinFormation(anchor, i, facing);
        }
        // With no accepted soldiers, nothing is ordered and 0 is returned.
        return troops.size();
    }

    /** Dismiss selected formation members and stop them in place. */
    public static int dismiss(ServerPlayer player, List<UUID> ids) {
        if (!RtsSessions.active(player)) return 0;
        int count = 0;
        for (UUID id : new LinkedHashSet<>(ids)) {
            if (!(player.serverLevel().getEntity(id) instanceof AbstractSoldier s)
                    || !RtsSessions.selectable(player, s) || !s.isInFormation()) continue;
            s.rtsMove().clear();
            s.clearErrand();
            s.leaveFormation();
            s.getNavigation().stop();
            count++;
        }
        return count;
    }
}
