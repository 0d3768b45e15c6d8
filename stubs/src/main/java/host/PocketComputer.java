// Plain stand-in for CC:Tweaked's pocket computer held by a player: its state, its Lua APIs and its peripheral.
package host;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.component.ComputerComponent;
import dan200.computercraft.api.component.ComputerComponents;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;
import dan200.computercraft.core.asm.PeripheralMethodSupplier;
import dan200.computercraft.core.methods.MethodSupplier;
import dan200.computercraft.core.methods.PeripheralMethod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class PocketComputer implements IPocketAccess, IComputerSystem, IComputerAccess, ILuaContext {
    private static final MethodSupplier<PeripheralMethod> METHODS = PeripheralMethodSupplier.create(List.of());

    private final Entity holder;
    private final List<ILuaAPI> apis = new ArrayList<>();
    private int colour = -1;
    private int light = -1;
    private @Nullable Holder.Reference<IPocketUpgrade> upgrade;
    private DataComponentPatch upgradeData = DataComponentPatch.EMPTY;
    private boolean invalidated = true;
    private @Nullable IPeripheral peripheral;

    public PocketComputer(Entity holder, @Nullable UpgradeData<IPocketUpgrade> upgrade) {
        this.holder = holder;
        setUpgrade(upgrade);
        for (var factory : ComputerCraftAPI.getAPIFactories()) {
            var api = factory.create(this);
            if (api != null) apis.add(api);
        }
    }

    @Override public ServerLevel getLevel() { return (ServerLevel) holder.level(); }
    @Override public Vec3 getPosition() { return holder.position(); }
    @Override public Entity getEntity() { return holder; }
    @Override public int getColour() { return colour; }
    @Override public void setColour(int colour) { this.colour = colour; }
    @Override public int getLight() { return light; }
    /**
     * Any value is stored as given here; CC:Tweaked turns a value outside 0 to 0xFFFFFF into -1,
     * meaning light off.
     */
    @Override public void setLight(int colour) { light = colour; }
    @Override public DataComponentPatch getUpgradeData() { return upgradeData; }
    @Override public void setUpgradeData(DataComponentPatch data) { upgradeData = data; }
    @Override public void invalidatePeripheral() { invalidated = true; }

    @Override
    public @Nullable UpgradeData<IPocketUpgrade> getUpgrade() {
        return upgrade == null ? null : UpgradeData.of(upgrade, upgradeData);
    }

    @Override
    public void setUpgrade(@Nullable UpgradeData<IPocketUpgrade> upgrade) {
        this.upgrade = upgrade == null ? null : upgrade.holder();
        upgradeData = upgrade == null ? DataComponentPatch.EMPTY : upgrade.data();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getComponent(ComputerComponent<T> component) {
        return component.equals(ComputerComponents.POCKET) ? (T) this : null;
    }

    public List<ILuaAPI> apis() {
        return apis;
    }

    public @Nullable IPeripheral peripheral() {
        return peripheral;
    }

    // One server tick: rebuilds an invalidated peripheral, then updates the equipped upgrade.
    public void tick() {
        var current = upgrade == null ? null : upgrade.value();
        if (invalidated) {
            invalidated = false;
            if (peripheral != null) peripheral.detach(this);
            peripheral = current == null ? null : current.createPeripheral(this);
            if (peripheral != null) peripheral.attach(this);
        }
        if (current != null) current.update(this, peripheral);
    }

    public boolean click() {
        return upgrade != null && upgrade.value().onRightClick(getLevel(), this, peripheral);
    }

    MethodResult call(String target, String name, IArguments args) throws LuaException {
        if (target.equals("peripheral")) {
            if (peripheral == null) throw new LuaException("no peripheral");
            if (peripheral instanceof IDynamicPeripheral dynamic) {
                int index = List.of(dynamic.getMethodNames()).indexOf(name);
                if (index >= 0) return dynamic.callMethod(this, this, index, args);
            }
            return callFunction(peripheral, name, args);
        }
        for (var api : apis) {
            if (List.of(api.getNames()).contains(target) || target.equals(api.getModuleName())) return callFunction(api, name, args);
        }
        throw new LuaException("no API named " + target);
    }

    private MethodResult callFunction(Object target, String name, IArguments args) throws LuaException {
        var found = new ArrayList<PeripheralMethod>();
        METHODS.forEachMethod(target, (object, method, function, info) -> {
            if (method.equals(name)) found.add(function);
        });
        if (found.isEmpty()) throw new LuaException("no method named " + name);
        return found.get(0).apply(target, this, this, args);
    }
}
