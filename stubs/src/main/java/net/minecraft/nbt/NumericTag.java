// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.nbt;

public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) { this.id = id; this.value = value; }

    public byte getId() { return id; }

    public Tag copy() { return this; }

    public String getAsString() { return value.toString(); }

    public byte getAsByte() { return value.byteValue(); }

    /**
     * Float and double values truncate here (-1.5 gives -1); Minecraft's FloatTag and DoubleTag
     * floor them instead, giving -2.
     */
    public int getAsInt() { return value.intValue(); }

    public long getAsLong() { return value.longValue(); }

    public float getAsFloat() { return value.floatValue(); }

    public double getAsDouble() { return value.doubleValue(); }

    public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

    public int hashCode() { return value.hashCode() * 31 + id; }

    public String toString() { return getAsString(); }
}
