// Plain stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public int getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        var copy = new ListTag();
        for (var tag : tags) copy.add(tag.copy());
        return copy;
    }

    public int size() {
        return tags.size();
    }

    public CompoundTag getCompound(int index) {
        // An index out of range throws here, where Minecraft returns an empty compound.
        return tags.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public boolean add(Tag tag) {
        return tags.add(tag);
    }

    boolean holds(int type) {
        return tags.stream().allMatch(tag -> tag.getId() == type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && tags.equals(list.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
