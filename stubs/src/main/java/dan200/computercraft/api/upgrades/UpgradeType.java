// Plain stand-in for CC:Tweaked's UpgradeType: builds an upgrade from the item its data names.
package dan200.computercraft.api.upgrades;

import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

public final class UpgradeType<T> {
    private final Function<ItemStack, T> factory;

    private UpgradeType(Function<ItemStack, T> factory) {
        this.factory = factory;
    }

    public static <T> UpgradeType<T> simpleWithCustomItem(Function<ItemStack, T> factory) {
        return new UpgradeType<>(factory);
    }

    public T create(ItemStack item) {
        return factory.apply(item);
    }
}
