// Plain stand-in for Minecraft's IntTag.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override public int getId() { return TAG_INT; }
    @Override public Tag copy() { return this; }
}
