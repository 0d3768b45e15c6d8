// Plain stand-in for Minecraft's Player: an entity with an inventory that can drop items.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Entity {
    private final Inventory inventory = new Inventory();

    public Player(Level level, Vec3 position) {
        super(level, position);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Ignores includeThrowerName and sets no pickup delay or motion, unlike Minecraft.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        var item = new ItemEntity(level(), position().x, position().y, position().z, stack);
        level().addFreshEntity(item);
        return item;
    }
}
