// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds an entity's synced values by accessor id and tells the holder of each change; set here
 * keeps no dirty flags, so nothing marks values for a later dirty-only send as in Minecraft.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) { this.entity = entity; this.items = items; }

    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_POOL) {
            int id = 0;
            if (ID_POOL.containsKey(clazz)) id = ID_POOL.get(clazz) + 1;
            else for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) { id = ID_POOL.get(c) + 1; break; }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            ID_POOL.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + key.id() + " was not defined for " + entity.getClass());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(key);
        }
    }

    /** Every value with its serializer, as the tracker sends them to a client that starts watching the entity. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null) values.add(item.pack());
        return values;
    }

    /** The client's side of a data packet: each value set by its id, then the holder told. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) assign(value);
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> value) {
        DataItem<T> item = (DataItem<T>) items[value.id()];
        // Equal incoming values are skipped here without notifying, and the serializer is not
        // checked against the accessor's; Minecraft checks it, throwing on mismatch, and notifies
        // for every value.
        if (Objects.equals(item.value, value.value())) return;
        item.value = value.value();
        entity.onSyncedDataUpdated(item.accessor);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }

        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /** The value as it crosses the network: written with its serializer's codec and read back. */
        public DataValue<T> copyThrough(net.minecraft.network.RegistryFriendlyByteBuf buf) {
            serializer.codec().encode(buf, value);
            return new DataValue<>(id, serializer, serializer.codec().decode(buf));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            while (items.size() <= key.id()) items.add(null);
            if (items.get(key.id()) != null) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.set(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, items.toArray(new DataItem<?>[0])); }
    }
}
