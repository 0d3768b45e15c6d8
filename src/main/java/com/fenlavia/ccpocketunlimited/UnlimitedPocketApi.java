/*
 * Lua API named pocketUnlimited, bound to one pocket access, that lets a script turn unlimited
 * mode on and off and manage the stored upgrades. Read calls go through visibleState, so they also
 * work while the mode is off and then show the single equipped upgrade. Edit calls other than
 * equip throw a LuaException unless the mode is on. Indexes seen by Lua are 1-based and converted
 * to State's 0-based positions. Each edit loads fresh state, changes and saves it, then refreshes
 * the pocket's peripheral; entries leaving the list come back as items through giveOrDrop.
 */
package com.fenlavia.ccpocketunlimited;

import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class UnlimitedPocketApi implements ILuaAPI {
    private final IPocketAccess access;

    public UnlimitedPocketApi(IPocketAccess access) {
        this.access = access;
    }

    @Override
    public String[] getNames() {
        return new String[] { "pocketUnlimited" };
    }

    @Override
    public String getModuleName() {
        return CcPocketUnlimitedMod.MOD_ID;
    }

    @LuaFunction
    public final boolean isEnabled() {
        return PocketUpgradeManager.isEnabled(access);
    }

    /**
     * mainThread makes this and the other changing or item-handling calls run on the server
     * thread.
     */
    @LuaFunction(mainThread = true)
    public final boolean enable() {
        return PocketUpgradeManager.enable(access);
    }

    /**
     * Keeps the selected entry as the real upgrade and returns all others as items; with 3 entries
     * and index 1 selected, entries 0 and 2 are handed back and entry 1 is equipped.
     */
    @LuaFunction(mainThread = true)
    public final boolean disable() {
        if (!PocketUpgradeManager.isEnabled(access)) return false;
        PocketUpgradeManager.State state = PocketUpgradeManager.load(access);
        int keepIndex = state.selected;
        // load already clamps selected, so this only maps a stray value to the first entry, or -1
        // for an empty list.
        if (keepIndex < 0 || keepIndex >= state.upgrades.size()) keepIndex = state.upgrades.isEmpty() ? -1 : 0;

        // Read before setUpgrade, which replaces the data holding the list; if the id no longer
        // resolves this is null and the pocket ends with no upgrade.
        UpgradeData<IPocketUpgrade> keep = keepIndex >= 0 ? PocketUpgradeManager.getEntry(access, keepIndex) : null;
        for (int i = 0; i < state.upgrades.size(); i++) {
            if (i == keepIndex) continue;
            ItemStack stack = PocketUpgradeManager.toItem(access, state.upgrades.get(i));
            PocketUpgradeManager.giveOrDrop(access, stack);
        }

        access.setUpgrade(keep);
        access.invalidatePeripheral();
        return true;
    }

    @LuaFunction(mainThread = true)
    public final boolean disableAll() {
        if (!PocketUpgradeManager.isEnabled(access)) return false;
        PocketUpgradeManager.State state = PocketUpgradeManager.load(access);
        for (PocketUpgradeManager.StoredUpgrade entry : state.upgrades) {
            ItemStack stack = PocketUpgradeManager.toItem(access, entry);
            PocketUpgradeManager.giveOrDrop(access, stack);
        }

        access.setUpgrade(null);
        access.invalidatePeripheral();
        return true;
    }

    @LuaFunction(mainThread = true)
    public final int count() {
        // While the mode is off this is 0 or 1.
        return visibleState().upgrades.size();
    }

    @LuaFunction(mainThread = true)
    public final int selected() {
        PocketUpgradeManager.State state = visibleState();
        // 1-based, or 0 when nothing is stored.
        return state.upgrades.isEmpty() ? 0 : state.selected + 1;
    }

    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> list() {
        PocketUpgradeManager.State state = visibleState();
        ArrayList<Map<String, Object>> output = new ArrayList<>(state.upgrades.size());
        for (int i = 0; i < state.upgrades.size(); i++) {
            PocketUpgradeManager.StoredUpgrade entry = state.upgrades.get(i);
            HashMap<String, Object> map = new HashMap<>();
            map.put("index", i + 1);
            map.put("id", entry.id().toString());
            map.put("selected", i == state.selected);
            ItemStack item = PocketUpgradeManager.toItem(access, entry);
            // The item key is left out when no item can be built for the entry.
            if (!item.isEmpty()) map.put("item", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
            output.add(map);
        }
        return output;
    }

    @LuaFunction(mainThread = true)
    public final int equip(int slot) throws LuaException {
        // Slots 1 to 36 map to inventory indexes 0 to 35.
        if (slot < 1 || slot > 36) throw new LuaException("slot must be between 1 and 36");
        Player player = PocketUpgradeManager.getPlayer(access);
        if (player == null) throw new LuaException("pocket computer must be held by a player");
        // Enables the mode on demand, so a previously equipped upgrade becomes entry 1 before the
        // new one is added.
        if (!PocketUpgradeManager.isEnabled(access) && !PocketUpgradeManager.enable(access)) {
            throw new LuaException("could not enable unlimited mode");
        }

        Inventory inventory = player.getInventory();
        ItemStack stack = inventory.getItem(slot - 1);
        if (stack.isEmpty()) throw new LuaException("no item in that slot");

        UpgradeData<IPocketUpgrade> foundUpgrade = PocketUpgradeManager.findUpgradeForItem(access, stack)
                .orElseThrow(() -> new LuaException("that item is not a pocket upgrade"));

        PocketUpgradeManager.State state = PocketUpgradeManager.load(access);
        state.upgrades.add(PocketUpgradeManager.fromUpgradeData(foundUpgrade));
        // The new entry goes at the end and is selected; with two entries stored, equipping makes
        // entry 3 selected and returns 3.
        state.selected = state.upgrades.size() - 1;
        PocketUpgradeManager.save(access, state);

        // Only one item is taken, and only after the save; every check above throws before the
        // inventory is touched.
        stack.shrink(1);
        if (stack.isEmpty()) inventory.setItem(slot - 1, ItemStack.EMPTY);
        inventory.setChanged();
        access.invalidatePeripheral();
        return state.selected + 1;
    }

    @LuaFunction(mainThread = true)
    public final void select(int index) throws LuaException {
        PocketUpgradeManager.State state = requireEnabledState();
        if (index < 1 || index > state.upgrades.size()) throw new LuaException("invalid upgrade index");
        int selected = index - 1;
        // Selecting the current entry returns without saving or refreshing.
        if (state.selected == selected) return;
        state.selected = selected;
        PocketUpgradeManager.save(access, state);
        access.invalidatePeripheral();
    }

    @LuaFunction(mainThread = true)
    public final void remove(int index) throws LuaException {
        PocketUpgradeManager.State state = requireEnabledState();
        if (index < 1 || index > state.upgrades.size()) throw new LuaException("invalid upgrade index");

        PocketUpgradeManager.StoredUpgrade removed = state.upgrades.remove(index - 1);
        // Keeps the same entry selected where it survives; with [a, b, c] and c selected, removing
        // a leaves [b, c] with selected 1, still c.
        if (state.upgrades.isEmpty()) state.selected = -1;
        else if (state.selected >= state.upgrades.size()) state.selected = state.upgrades.size() - 1;
        else if (index - 1 < state.selected) state.selected--;
        // The state is saved before the item is handed out.
        PocketUpgradeManager.save(access, state);

        ItemStack stack = PocketUpgradeManager.toItem(access, removed);
        PocketUpgradeManager.giveOrDrop(access, stack);
        access.invalidatePeripheral();
    }

    private PocketUpgradeManager.State visibleState() {
        // While the mode is off, the single equipped upgrade is shown as a one-entry list.
        return PocketUpgradeManager.isEnabled(access)
                ? PocketUpgradeManager.load(access)
                : PocketUpgradeManager.singletonFromCurrent(access);
    }

    private PocketUpgradeManager.State requireEnabledState() throws LuaException {
        if (!PocketUpgradeManager.isEnabled(access)) {
            // Guards the calls that change an existing list, since without the unlimited upgrade
            // there is no stored list to edit.
            throw new LuaException("unlimited mode is not enabled; call pocketUnlimited.enable() first");
        }
        return PocketUpgradeManager.load(access);
    }
}
