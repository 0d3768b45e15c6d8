// Plain stand-in for CC:Tweaked's IPocketUpgrade: an upgrade equipped on a pocket computer.
package dan200.computercraft.api.pocket;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.upgrades.UpgradeType;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IPocketUpgrade {
    ResourceKey<Registry<IPocketUpgrade>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("computercraft", "pocket_upgrade"));

    static ResourceKey<Registry<UpgradeType<? extends IPocketUpgrade>>> typeRegistry() {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("computercraft", "pocket_upgrade_type"));
    }

    UpgradeType<? extends IPocketUpgrade> getType();

    String getAdjective();

    ItemStack getCraftingItem();

    ItemStack getUpgradeItem(DataComponentPatch upgradeData);

    DataComponentPatch getUpgradeData(ItemStack stack);

    boolean isItemSuitable(ItemStack stack);

    @Nullable IPeripheral createPeripheral(IPocketAccess access);

    default void update(IPocketAccess access, @Nullable IPeripheral peripheral) {
    }

    default boolean onRightClick(Level world, IPocketAccess access, @Nullable IPeripheral peripheral) {
        return false;
    }
}
