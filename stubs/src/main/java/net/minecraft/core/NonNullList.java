// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A non-empty list from withSize throws on clear() here, while Minecraft's NonNullList.clear()
 * resets each slot to the default value instead.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        @SuppressWarnings("unchecked") List<E> l = (List<E>) Arrays.asList(a);
        return new NonNullList<>(l, defaultValue);
    }

    public E get(int i) { return list.get(i); }

    public E set(int i, E value) { return list.set(i, Objects.requireNonNull(value)); }

    public void add(int i, E value) { list.add(i, Objects.requireNonNull(value)); }

    public E remove(int i) { return list.remove(i); }

    public int size() { return list.size(); }

}
