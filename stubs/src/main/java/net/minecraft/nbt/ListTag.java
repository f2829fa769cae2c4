// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    public byte getId() { return TAG_LIST; }

    public int getElementType() { return type; }

    public Tag get(int i) { return list.get(i); }

    public int size() { return list.size(); }

    public Tag set(int i, Tag t) { check(t); return list.set(i, t); }

    public void add(int i, Tag t) { check(t); list.add(i, t); }

    public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    private void check(Tag t) {
        if (type == TAG_END) type = t.getId();
        else if (t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public String getString(int i) { return i >= 0 && i < size() ? get(i).getAsString() : ""; }

    public ListTag copy() { ListTag c = new ListTag(); for (Tag t : list) c.add(t.copy()); return c; }

    /**
     * Joins elements the way List.toString does, e.g. [1, 2] for two bytes; Minecraft's ListTag
     * gives SNBT instead, e.g. [1b,2b].
     */
    public String getAsString() { return list.toString(); }

    public boolean equals(Object o) { return o instanceof ListTag t && t.list.equals(list); }

    public int hashCode() { return list.hashCode(); }
}
