/*
 * Lets one pocket-computer upgrade host several other pocket upgrades at once. createPeripheral
 * loads the stored state through PocketUpgradeManager and resolves each stored upgrade. Each
 * resolved upgrade builds its own peripheral against an access for its slot, and those that
 * produce one are wrapped in a single combined dynamic peripheral. The combined peripheral exposes
 * lookup methods plus every child method, and forwards attach and detach to the children. On each
 * update or right-click it re-resolves the stored state, invalidates itself when the slot layout
 * has changed, and otherwise passes the hook on to every resolved upgrade.
 */
package com.fenlavia.ccpocketunlimited;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.AbstractPocketUpgrade;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;
import dan200.computercraft.api.upgrades.UpgradeType;
import dan200.computercraft.core.asm.PeripheralMethodSupplier;
import dan200.computercraft.core.methods.MethodSupplier;
import dan200.computercraft.core.methods.PeripheralMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class UnlimitedPocketUpgrade extends AbstractPocketUpgrade {
    /**
     * Key inside the item's custom-data root; getUpgradeItem writes it and getUpgradeData reads
     * it, so both must use the same name.
     */
    private static final String ITEM_STATE_TAG = "manager_state";
    /**
     * Created with an empty list and used only to enumerate each child peripheral's Lua methods in
     * the combined constructor.
     */
    private static final MethodSupplier<PeripheralMethod> METHOD_SUPPLIER = PeripheralMethodSupplier.create(List.of());

    public UnlimitedPocketUpgrade(ItemStack stack) {
        super("upgrade.ccpocketunlimited.unlimited.adjective", stack);
    }

    @Override
    public UpgradeType<? extends IPocketUpgrade> getType() {
        return CcPocketUnlimitedMod.UNLIMITED_UPGRADE_TYPE;
    }

    @Override
    public @Nullable IPeripheral createPeripheral(IPocketAccess access) {
        // The resolved list is used twice: it is the source of the children and it is kept as the
        // layout that stillMatches later compares against.
        var upgrades = PocketUpgradeManager.resolveAll(access, PocketUpgradeManager.load(access));
        var children = createChildren(access, upgrades);
        // With no child peripheral, for example when every slot is empty, null is returned, and
        // update and onRightClick then fail their instanceof checks and do nothing.
        return children.isEmpty() ? null : new CombinedPocketPeripheral(children, upgrades);
    }

    @Override
    public void update(IPocketAccess access, @Nullable IPeripheral peripheral) {
        if (peripheral instanceof CombinedPocketPeripheral combined) {
            combined.update(access);
        }
    }

    @Override
    public boolean onRightClick(Level world, IPocketAccess access, @Nullable IPeripheral peripheral) {
        // The && short-circuits, so a non-combined or null peripheral returns false without any
        // child being asked.
        return peripheral instanceof CombinedPocketPeripheral combined && combined.onRightClick(world, access);
    }

    @Override
    public ItemStack getUpgradeItem(DataComponentPatch upgradeData) {
        // Works on a copy so the crafting-item template is not changed.
        var stack = getCraftingItem().copy();
        var root = new CompoundTag();
        root.put(ITEM_STATE_TAG, PocketUpgradeManager.encodePatch(upgradeData));
        // Setting CUSTOM_DATA replaces that whole component on the copy, so the root holds only
        // the state tag.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    @Override
    public DataComponentPatch getUpgradeData(ItemStack stack) {
        // A stack without custom data falls back to the empty value, so it reaches the missing-tag
        // branch below instead of failing.
        var customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        var root = customData.copyTag();
        // A freshly crafted item has no state tag and decodes to an empty patch.
        if (!root.contains(ITEM_STATE_TAG)) return DataComponentPatch.EMPTY;
        return PocketUpgradeManager.decodePatch(root.get(ITEM_STATE_TAG));
    }

    @Override
    public boolean isItemSuitable(ItemStack stack) {
        // Only the item type is compared, so any stack of the crafting item qualifies whatever its
        // stored state.
        return stack.is(getCraftingItem().getItem());
    }

    private static List<ChildPeripheral> createChildren(IPocketAccess access, List<PocketUpgradeManager.ActiveUpgrade> upgrades) {
        var children = new ArrayList<ChildPeripheral>(upgrades.size());
        var seenKeys = new HashMap<String, Integer>();
        for (var upgrade : upgrades) {
            var childAccess = PocketUpgradeManager.createChildAccess(access, upgrade.index());
            var peripheral = upgrade.upgrade().upgrade().createPeripheral(childAccess);
            if (peripheral == null) continue;

            // Repeated upgrades of the same kind get a numeric suffix: modem, modem_2, modem_3, ...
            var baseKey = upgrade.upgrade().holder().key().location().getPath();
            // The count is taken after the null check, so only upgrades that produced a peripheral
            // take a number: if the first modem yields none, the second still gets plain "modem".
            // The key uses only the path, so upgrades from two namespaces with the same path also
            // share one base key and get suffixes.
            var suffix = seenKeys.merge(baseKey, 1, Integer::sum);
            var key = suffix == 1 ? baseKey : baseKey + "_" + suffix;
            // The slot index is kept so the hooks can match a child back to its layout entry.
            children.add(new ChildPeripheral(key, upgrade.index(), upgrade.upgrade(), peripheral));
        }
        return children;
    }

    private record ChildPeripheral(String key, int index, UpgradeData<IPocketUpgrade> upgrade, IPeripheral peripheral) {}

    /**
     * Method indices passed to callMethod are positions shared by methodNames and methodInvokers,
     * and both are fixed once in the constructor.
     */
    private static final class CombinedPocketPeripheral implements IDynamicPeripheral {
        private final List<ChildPeripheral> children;
        // Every resolved upgrade, those without a peripheral included, which the children leave out.
        private final List<PocketUpgradeManager.ActiveUpgrade> layout;
        /**
         * Key to child peripheral; read by the "upgrades" and "upgrade" Lua methods.
         */
        private final Map<String, Object> upgrades;
        private final List<Map<String, Object>> upgradeInfo;
        /**
         * Union of every child's main and additional types, so the combined peripheral also
         * reports what its children are.
         */
        private final Set<String> additionalTypes;
        private final String[] methodNames;
        private final List<MethodInvoker> methodInvokers;

        private CombinedPocketPeripheral(List<ChildPeripheral> children, List<PocketUpgradeManager.ActiveUpgrade> layout) {
            this.children = List.copyOf(children);
            this.layout = List.copyOf(layout);

            var upgradeMap = new LinkedHashMap<String, Object>();
            var upgradeInfo = new ArrayList<Map<String, Object>>(children.size());
            var additionalTypes = new HashSet<String>();
            for (var child : children) {
                upgradeMap.put(child.key, child.peripheral);
                additionalTypes.add(child.peripheral.getType());
                additionalTypes.addAll(child.peripheral.getAdditionalTypes());

                var info = new LinkedHashMap<String, Object>();
                info.put("key", child.key);
                info.put("id", child.upgrade.holder().key().location().toString());
                info.put("type", child.peripheral.getType());
                upgradeInfo.add(info);
            }
            this.upgrades = Map.copyOf(upgradeMap);
            this.upgradeInfo = List.copyOf(upgradeInfo);
            this.additionalTypes = Set.copyOf(additionalTypes);

            var seenNames = new HashSet<String>();
            var methodNames = new ArrayList<String>();
            var methodInvokers = new ArrayList<MethodInvoker>();
            // The built-in names are registered before any child method, so they win over child
            // methods with the same name. These lambdas read the fields assigned above, so they
            // return the immutable copies.
            addMethod(seenNames, methodNames, methodInvokers, "upgrades", (computer, context, arguments) -> MethodResult.of(upgrades));
            addMethod(seenNames, methodNames, methodInvokers, "upgrade", (computer, context, arguments) -> {
                var key = arguments.getString(0);
                // An unknown key yields a nil result.
                return MethodResult.of(upgrades.get(key));
            });
            addMethod(seenNames, methodNames, methodInvokers, "upgradeInfo", (computer, context, arguments) -> MethodResult.of(this.upgradeInfo));

            // Each child method is exposed under its plain name (first one wins) and under "<key>_<name>".
            for (var child : children) {
                METHOD_SUPPLIER.forEachMethod(child.peripheral, (target, name, method, namedMethod) -> {
                    // Binds the child's target object, so the shared invoker list can call methods
                    // on different children.
                    MethodInvoker invoker = (computer, context, arguments) -> method.apply(target, context, computer, arguments);
                    // If the modem and speaker children both define "x", the modem's "x" is kept
                    // and the speaker's plain "x" is dropped, but "speaker_x" is still added. A
                    // child method named like a built-in is reachable only in its prefixed form.
                    addMethod(seenNames, methodNames, methodInvokers, name, invoker);
                    addMethod(seenNames, methodNames, methodInvokers, child.key + "_" + name, invoker);
                });
            }

            // Names are converted in insertion order, which matches the invoker list position by
            // position.
            this.methodNames = methodNames.toArray(String[]::new);
            this.methodInvokers = List.copyOf(methodInvokers);
        }

        private static void addMethod(Set<String> seenNames, List<String> names, List<MethodInvoker> invokers, String name, MethodInvoker invoker) {
            // Dropping duplicates in both lists at once keeps each name at the same index as its
            // invoker.
            if (!seenNames.add(name)) return;
            names.add(name);
            invokers.add(invoker);
        }

        @Override
        public String getType() {
            // A fixed type; the children's types appear only through getAdditionalTypes.
            return "multi_pocket_upgrade";
        }

        @Override
        public Set<String> getAdditionalTypes() {
            return additionalTypes;
        }

        @Override
        public String[] getMethodNames() {
            return methodNames;
        }

        @Override
        public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments) throws LuaException {
            // Indices outside the invoker list raise a Lua error rather than an index exception.
            if (method < 0 || method >= methodInvokers.size()) {
                throw new LuaException("Invalid method index");
            }
            return methodInvokers.get(method).call(computer, context, arguments);
        }

        @Override
        public void attach(IComputerAccess computer) {
            // Only children are attached; layout entries without a peripheral get no attach or
            // detach.
            for (var child : children) child.peripheral.attach(computer);
        }

        @Override
        public void detach(IComputerAccess computer) {
            for (var child : children) child.peripheral.detach(computer);
        }

        @Override
        public boolean equals(@Nullable IPeripheral other) {
            // Compares the child peripherals pairwise by position; keys and layout entries are not
            // compared.
            if (!(other instanceof CombinedPocketPeripheral combined)) return false;
            if (children.size() != combined.children.size()) return false;
            for (int i = 0; i < children.size(); i++) {
                if (!children.get(i).peripheral.equals(combined.children.get(i).peripheral)) return false;
            }
            return true;
        }

        void update(IPocketAccess access) {
            // On a layout change the peripheral is invalidated and no child hook runs this tick.
            if (!stillMatches(access)) {
                access.invalidatePeripheral();
                return;
            }
            // Walks the layout rather than the children so that upgrades without a peripheral are
            // updated too.
            for (var upgrade : layout) {
                var childAccess = PocketUpgradeManager.createChildAccess(access, upgrade.index());
                upgrade.upgrade().upgrade().update(childAccess, peripheralAt(upgrade.index()));
            }
        }

        boolean onRightClick(Level world, IPocketAccess access) {
            if (!stillMatches(access)) {
                access.invalidatePeripheral();
                return false;
            }

            // The |= operator does not short-circuit, so every upgrade receives the click even
            // after one handles it; the result is true if any returned true.
            boolean handled = false;
            for (var upgrade : layout) {
                var childAccess = PocketUpgradeManager.createChildAccess(access, upgrade.index());
                handled |= upgrade.upgrade().upgrade().onRightClick(world, childAccess, peripheralAt(upgrade.index()));
            }
            return handled;
        }

        // Upgrades without a peripheral still get their hooks, with a null peripheral.
        private @Nullable IPeripheral peripheralAt(int index) {
            // A linear search by slot index.
            for (var child : children) if (child.index == index) return child.peripheral;
            return null;
        }

        private boolean stillMatches(IPocketAccess access) {
            // Reloads and resolves the stored state on every call, so each update and right-click
            // repeats this work.
            var state = PocketUpgradeManager.load(access);
            var current = PocketUpgradeManager.resolveAll(access, state);
            // A match needs the same count, and the same slot index and upgrade key at each
            // position; a change inside an upgrade's data under the same key is not detected here.
            if (current.size() != layout.size()) return false;
            for (int i = 0; i < layout.size(); i++) {
                var built = layout.get(i);
                var now = current.get(i);
                if (built.index() != now.index()) return false;
                if (!built.upgrade().holder().key().equals(now.upgrade().holder().key())) return false;
            }
            return true;
        }
    }

    /**
     * One call shape shared by the built-in methods and the bound child methods, so one list can
     * dispatch both.
     */
    private interface MethodInvoker {
        MethodResult call(IComputerAccess computer, ILuaContext context, IArguments arguments) throws LuaException;
    }
}
