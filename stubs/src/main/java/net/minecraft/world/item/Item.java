// Plain stand-in for Minecraft's Item: a kind of item, named by its id in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {
}
