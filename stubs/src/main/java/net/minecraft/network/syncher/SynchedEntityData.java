// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

    /** Every value, as the server sends them to a client that starts tracking the entity. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null) values.add(item.pack());
        return values;
    }

    /** On a client: takes the values the server sent. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) assign(value);
    }

    private <T> void assign(DataValue<T> value) {
        set(value.serializer().createAccessor(value.id()), value.value(), true);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> key;
        T value;

        DataItem(EntityDataAccessor<T> key, T value) { this.key = key; this.value = value; }

        DataValue<T> pack() { return new DataValue<>(key.id(), key.serializer(), value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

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
