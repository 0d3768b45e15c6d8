// Plain stand-in for CC:Tweaked's IPocketAccess: a pocket computer as its upgrade sees it.
package dan200.computercraft.api.pocket;

import dan200.computercraft.api.upgrades.UpgradeData;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface IPocketAccess {
    ServerLevel getLevel();

    Vec3 getPosition();

    @Nullable Entity getEntity();

    int getColour();

    void setColour(int colour);

    int getLight();

    void setLight(int colour);

    @Nullable UpgradeData<IPocketUpgrade> getUpgrade();

    void setUpgrade(@Nullable UpgradeData<IPocketUpgrade> upgrade);

    DataComponentPatch getUpgradeData();

    void setUpgradeData(DataComponentPatch data);

    void invalidatePeripheral();
}
