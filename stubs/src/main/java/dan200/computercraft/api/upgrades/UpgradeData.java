// Plain stand-in for CC:Tweaked's UpgradeData: a registered upgrade and its own data.
package dan200.computercraft.api.upgrades;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;

public record UpgradeData<T>(Holder.Reference<T> holder, DataComponentPatch data) {
    public static <T> UpgradeData<T> of(Holder.Reference<T> holder, DataComponentPatch data) {
        return new UpgradeData<>(holder, data);
    }

    public T upgrade() {
        return holder.value();
    }
}
