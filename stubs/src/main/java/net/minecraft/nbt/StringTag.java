// Plain stand-in for Minecraft's StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override public int getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
}
