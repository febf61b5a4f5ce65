// Stand-in for Minecraft's NumericTag: an NBT number readable as any primitive, for running the mod without the game.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final byte id;
    private final String suffix;

    // value, type id and the SNBT suffix its text form ends with
    protected NumericTag(Number value, int id, String suffix) {
        this.value = value;
        this.id = (byte) id;
        this.suffix = suffix;
    }

    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    // numbers never change, so a copy is the tag itself
    @Override
    public Tag m_6426_() {
        return this;
    }

    public long m_7046_() {
        return m_8103_().longValue();
    }

    public int m_7047_() {
        return m_8103_().intValue();
    }

    public byte m_7063_() {
        return m_8103_().byteValue();
    }

    public double m_7061_() {
        return m_8103_().doubleValue();
    }

    public float m_7057_() {
        return m_8103_().floatValue();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() {
        return m_8103_().hashCode();
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
