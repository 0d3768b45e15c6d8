// Plain stand-in for Minecraft's ItemEntity: an item stack lying in a level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack stack;
    private int pickUpDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, new Vec3(x, y, z));
        this.stack = stack;
    }

    public ItemStack getItem() {
        return stack;
    }

    /**
     * Stored but never read; Minecraft uses it to delay pickup.
     */
    public void setPickUpDelay(int ticks) {
        pickUpDelay = ticks;
    }
}
