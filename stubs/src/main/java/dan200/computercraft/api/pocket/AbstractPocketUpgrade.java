// Plain stand-in for CC:Tweaked's AbstractPocketUpgrade: an adjective key and a crafting item.
package dan200.computercraft.api.pocket;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractPocketUpgrade implements IPocketUpgrade {
    private final String adjective;
    private final ItemStack stack;

    protected AbstractPocketUpgrade(String adjective, ItemStack stack) {
        this.adjective = adjective;
        this.stack = stack;
    }

    @Override
    public String getAdjective() {
        return adjective;
    }

    @Override
    public ItemStack getCraftingItem() {
        return stack;
    }

    @Override
    public ItemStack getUpgradeItem(DataComponentPatch upgradeData) {
        // Ignores upgradeData, unlike CC:Tweaked, which applies it to the copied crafting item.
        return stack.copy();
    }

    @Override
    public DataComponentPatch getUpgradeData(ItemStack stack) {
        return DataComponentPatch.EMPTY;
    }

    @Override
    public boolean isItemSuitable(ItemStack stack) {
        return stack.is(this.stack.getItem());
    }
}
