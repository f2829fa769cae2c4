/*
 * Holds a selection of units as an insertion-ordered map from UUID to a kind string, "soldier:" or
 * "vehicle:" followed by a type. select merges a batch of hits category by category and keeps only
 * the most frequent kind, so each category holds one kind at a time. Soldiers and vehicles can
 * still be selected together, which mixed reports. toggle removes a unit, or adds it under the
 * same rules.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

public final class RtsSelection {
    private final LinkedHashMap<UUID, String> selected = new LinkedHashMap<>();

    public record Hit(UUID id, String kind) {
    }

    /**
     * Other entities yield null, and select discards hits with a null kind.
     */
    public static String kind(Entity entity) {
        if (entity instanceof AbstractSoldier soldier) return "soldier:" + soldier.getSoldierType().name();
        if (entity instanceof VehicleEntity)
            return "vehicle:" + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return null;
    }

    public void select(List<Hit> hits, boolean additive) {
        LinkedHashMap<UUID, Hit> unique = new LinkedHashMap<>();
        // The first hit for each id wins.
        for (Hit hit : hits) if (hit.kind() != null) unique.putIfAbsent(hit.id(), hit);
        if (unique.isEmpty()) {
            // An empty batch clears the selection only when it is not additive.
            if (!additive) selected.clear();
            return;
        }
        for (String category : List.of("soldier:", "vehicle:")) selectGroup(unique.values(), category, additive);
    }

    private void selectGroup(Collection<Hit> hits, String category, boolean additive) {
        if (hits.stream().noneMatch(hit -> hit.kind().startsWith(category))) return;
        String existing = selected.values().stream().filter(kind -> kind.startsWith(category)).findFirst().orElse(null);
        if (!additive) selected.entrySet().removeIf(entry -> entry.getValue().startsWith(category));
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        // When additive and the category already has a kind, only hits of that kind are counted,
        // so other kinds add nothing.
        for (Hit hit : hits) if (hit.kind().startsWith(category)
                && (!additive || existing == null || existing.equals(hit.kind())))
            counts.merge(hit.kind(), 1, Integer::sum);
        String winner = null;
        int count = 0;
        // The strict comparison resolves ties in favour of the kind seen first; counts of A = 2
        // and B = 2 pick A.
        for (Map.Entry<String, Integer> entry : counts.entrySet())
            if (entry.getValue() > count) {
                winner = entry.getKey();
                count = entry.getValue();
            }
        // If nothing was counted, winner stays null and no hit is added.
        for (Hit hit : hits) if (hit.kind().equals(winner)) selected.put(hit.id(), hit.kind());
    }

    public boolean contains(UUID id) {
        return selected.containsKey(id);
    }

    public void toggle(Hit hit) {
        // If the unit was not selected, it is added alongside its category's current kind when it
        // matches that kind or the category is empty; otherwise it replaces that category's
        // selection.
        if (selected.remove(hit.id()) == null)
            select(List.of(hit), hit.kind().equals(selectedKind(hit.kind().substring(0, hit.kind().indexOf(':') + 1)))
                    || selectedKind(hit.kind().substring(0, hit.kind().indexOf(':') + 1)) == null);
    }

    public String selectedKind() {
        // Returns the kind of the earliest inserted entry.
        return selected.isEmpty() ? null : selected.values().iterator().next();
    }

    public String selectedKind(String category) {
        return selected.values().stream().filter(kind -> kind.startsWith(category)).findFirst().orElse(null);
    }

    public Set<UUID> ids() {
        return Set.copyOf(selected.keySet());
    }

    public List<UUID> orderedIds() {
        return List.copyOf(selected.keySet());
    }

    public List<UUID> soldiers() {
        return group("soldier:");
    }

    public List<UUID> vehicles() {
        return group("vehicle:");
    }

    private List<UUID> group(String prefix) {
        return selected.entrySet().stream().filter(entry -> entry.getValue().startsWith(prefix))
                .map(Map.Entry::getKey).toList();
    }

    public boolean mixed() {
        return !soldiers().isEmpty() && !vehicles().isEmpty();
    }

    public int size() {
        return selected.size();
    }

    public void retain(Set<UUID> valid) {
        selected.keySet().retainAll(valid);
    }

    public void clear() {
        selected.clear();
    }
}
