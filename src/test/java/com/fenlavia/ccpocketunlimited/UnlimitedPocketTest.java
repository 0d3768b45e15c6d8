/*
 * Drives the unlimited pocket upgrade end to end through a Host harness. Most tests type commands
 * into host.run and check the printed result, the player's inventory slots, the pocket's equipped
 * upgrade and its stored data. The pocketUnlimited commands enable the mode, equip upgrades from
 * 1-based inventory slots, and select, remove and disable them, while the combined peripheral's
 * methods are reached as peripheral.<name>. A test-only Counter upgrade writes a tick count into
 * its own upgrade data, which shows whether each child is updated on its own. The storage tests
 * call PocketUpgradeManager.load and save directly, so they can change the saved list without
 * going through the peripheral.
 */
package com.fenlavia.ccpocketunlimited;

import static org.junit.jupiter.api.Assertions.*;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.component.ComputerComponent;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.AbstractPocketUpgrade;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeType;

import host.Host;
import host.PocketComputer;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

class UnlimitedPocketTest {
    /**
     * Registered in the static block so that give can key a Counter upgrade by each item's
     * registry id; a Counter built from SILENT has no peripheral.
     */
    private static final Item COUNTER = new Item();
    private static final Item SILENT = new Item();
    /**
     * The expected pocketUnlimited.list output when the starting wireless modem is the only entry,
     * as index 1 and selected.
     */
    private static final String MODEM_LIST = "{{id = \"computercraft:wireless_modem_normal\", index = 1, item = \"computercraft:wireless_modem_normal\", selected = true}}";

    static {
        // These registrations give the two items ids, which getKey needs in give and slot.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("test", "counter"), COUNTER);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("test", "silent"), SILENT);
    }

    /**
     * JUnit 5 builds a new test instance for each test method, so each test starts from a fresh
     * Host.
     */
    private final Host host = new Host();
    /**
     * This is the upgrade the mod registers under its id; the first test checks that it is an
     * UnlimitedPocketUpgrade.
     */
    private final IPocketUpgrade manager = upgrades().get(CcPocketUnlimitedMod.UNLIMITED_UPGRADE_ID);

    // Counts its own ticks in its own data; "silent" has no peripheral.
    private static final class Counter extends AbstractPocketUpgrade {
        Counter(Item item) {
            super("Counting", new ItemStack(item, 1));
        }

        @Override public @Nullable UpgradeType<Counter> getType() { return null; }

        @Override
        public @Nullable IPeripheral createPeripheral(IPocketAccess access) {
            // A Counter built from SILENT returns null here, which lets a test check that an
            // upgrade without a peripheral still keeps the layout in step.
            return getCraftingItem().is(SILENT) ? null : new IPeripheral() {
                @Override public String getType() { return "counter"; }
                @Override public boolean equals(@Nullable IPeripheral other) { return other == this; }
            };
        }

        @Override
        public void update(IPocketAccess access, @Nullable IPeripheral peripheral) {
            // A fresh tag and patch are built on each tick, so any other keys in this upgrade's
            // data are dropped; a child that starts with no data writes 1, then 2, and so on.
            var tag = new CompoundTag();
            tag.putInt("ticks", ticks(access.getUpgradeData()) + 1);
            access.setUpgradeData(DataComponentPatch.builder().set(DataComponents.CUSTOM_DATA, CustomData.of(tag)).build());
        }
    }

    private Registry<IPocketUpgrade> upgrades() {
        return host.level.registryAccess().registryOrThrow(IPocketUpgrade.REGISTRY);
    }

    private static int ticks(DataComponentPatch data) {
        // DataComponentPatch.get gives null when the patch does not mention CUSTOM_DATA, which
        // counts as 0 ticks; a patch that removes the component gives an empty Optional, and
        // orElseThrow then throws.
        var custom = data.get(DataComponents.CUSTOM_DATA);
        return custom == null ? 0 : custom.orElseThrow().copyTag().getInt("ticks");
    }

    /**
     * Runs each command in order and keeps only the last output, so the earlier commands in one
     * call act as setup.
     */
    private String run(String... lines) {
        String output = "";
        for (var line : lines) output = host.run(line);
        return output;
    }

    /**
     * Registers a Counter for the item under the item's own id, then puts two of the item in the
     * 1-based slot, so equip can take from it twice.
     */
    private void give(int slot, Item item) {
        var id = BuiltInRegistries.ITEM.getKey(item);
        upgrades().register(id, new Counter(item));
        host.player.getInventory().setItem(slot - 1, new ItemStack(item, 2));
    }

    /**
     * Renders a 1-based slot as "namespace:path xCount" or as "empty", the form the assertions
     * compare against.
     */
    private String slot(int slot) {
        var stack = host.player.getInventory().getItem(slot - 1);
        return stack.isEmpty() ? "empty" : BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    @Test
    void modStartRegistersTypeUpgradeAndApiForPocketsOnly() {
        // The UpgradeType must be registered under the same id as the upgrade itself.
        assertSame(CcPocketUnlimitedMod.UNLIMITED_UPGRADE_TYPE, Host.UPGRADE_TYPES.get(CcPocketUnlimitedMod.UNLIMITED_UPGRADE_ID));
        assertInstanceOf(UnlimitedPocketUpgrade.class, manager);
        assertInstanceOf(UnlimitedPocketApi.class, host.pocket.apis().get(0));
        var noPocket = new IComputerSystem() {
            @Override public <T> @Nullable T getComponent(ComputerComponent<T> component) { return null; }
        };
        // This line takes the mod's factory to be the first one registered; a computer without the
        // pocket component must get no API at all.
        assertNull(ComputerCraftAPI.getAPIFactories().get(0).create(noPocket));
    }

    @Test
    void enableMakesEquippedUpgradeFirstAndSelectedOnce() {
        assertEquals("false", run("pocketUnlimited.isEnabled"));
        // Enabling adopts the modem that is already equipped as entry 1 and selects it; a second
        // enable returns false and leaves the list unchanged, so the modem is not added twice.
        assertEquals("true", run("pocketUnlimited.enable"));
        assertEquals("true", run("pocketUnlimited.isEnabled"));
        assertEquals(MODEM_LIST, run("pocketUnlimited.list"));
        assertEquals("false", run("pocketUnlimited.enable"));
        assertEquals(MODEM_LIST, run("pocketUnlimited.list"));

        // A pocket with nothing equipped can still be enabled, and it starts from an empty list.
        var bare = new Host();
        bare.pocket.setUpgrade(null);
        assertEquals("true", bare.run("pocketUnlimited.enable"));
        assertEquals("0", bare.run("pocketUnlimited.count"));
    }

    @Test
    void disableKeepsSelectedAndReturnsOthers() {
        assertEquals("false", run("pocketUnlimited.disable"));
        // After equip 2 the speaker is entry 2 and is selected; disable leaves the speaker as the
        // pocket's only upgrade and gives the modem back to the inventory, where it is expected in
        // slot 4.
        assertEquals("true", run("pocketUnlimited.equip 2", "pocketUnlimited.disable"));
        assertSame(upgrades().get(ResourceLocation.tryParse("computercraft:speaker")), host.pocket.getUpgrade().upgrade());
        assertEquals("computercraft:wireless_modem_normal x1", slot(4));
    }

    @Test
    void disableAllReturnsEveryUpgradeAndClearsPocket() {
        // disableAll leaves no upgrade equipped and returns both entries to the inventory, where
        // they are expected in slots 4 and 5.
        assertEquals("true", run("pocketUnlimited.equip 2", "pocketUnlimited.disableAll"));
        assertNull(host.pocket.getUpgrade());
        assertEquals("computercraft:wireless_modem_normal x1", slot(4));
        assertEquals("computercraft:speaker x1", slot(5));
    }

    @Test
    void countSelectedAndListShowEquippedUpgradeWhenNotEnabled() {
        // Before unlimited mode is enabled, count and selected describe the single equipped
        // upgrade as a one-entry list.
        assertEquals("1", run("pocketUnlimited.count"));
        assertEquals("1", run("pocketUnlimited.selected"));
        assertEquals(MODEM_LIST, run("pocketUnlimited.list"));
        assertEquals("2", run("pocketUnlimited.equip 2", "pocketUnlimited.count"));
        assertEquals("2", run("pocketUnlimited.selected"));
        // With no upgrade equipped, selected reports 0.
        host.pocket.setUpgrade(null);
        assertEquals("0", run("pocketUnlimited.selected"));
    }

    @Test
    void equipEnablesAppendsSelectsAndTakesOneItem() {
        // equip takes one of the two speakers in slot 2, enables unlimited mode, appends the
        // speaker and returns its new 1-based index; the second call returns 3 and empties the
        // slot.
        assertEquals("2", run("pocketUnlimited.equip 2"));
        assertEquals("true", run("pocketUnlimited.isEnabled"));
        assertEquals("computercraft:speaker x1", slot(2));
        assertEquals("3", run("pocketUnlimited.equip 2"));
        assertEquals("empty", slot(2));
        // Slots run from 1 to 36, so both 0 and 37 are rejected.
        assertEquals("error: slot must be between 1 and 36", run("pocketUnlimited.equip 0"));
        assertEquals("error: slot must be between 1 and 36", run("pocketUnlimited.equip 37"));
        assertEquals("error: no item in that slot", run("pocketUnlimited.equip 2"));
        assertEquals("error: that item is not a pocket upgrade", run("pocketUnlimited.equip 3"));

        // For a pocket computer held by an item entity rather than a player, equip throws a
        // LuaException instead of returning an error string.
        var dropped = new PocketComputer(new ItemEntity(host.level, 0, 0, 0, ItemStack.EMPTY), null);
        var error = assertThrows(LuaException.class, () -> new UnlimitedPocketApi(dropped).equip(1));
        assertEquals("pocket computer must be held by a player", error.getMessage());
    }

    @Test
    void selectChangesSelection() {
        // select works only in unlimited mode; with two entries, index 3 is out of range.
        assertEquals("error: unlimited mode is not enabled; call pocketUnlimited.enable() first", run("pocketUnlimited.select 1"));
        assertEquals("1", run("pocketUnlimited.equip 2", "pocketUnlimited.select 1", "pocketUnlimited.selected"));
        assertEquals("error: invalid upgrade index", run("pocketUnlimited.select 3"));
    }

    @Test
    void removeKeepsSelectionRulesAndReturnsItem() {
        run("pocketUnlimited.equip 2", "pocketUnlimited.equip 1", "pocketUnlimited.equip 2");
        // [modem, speaker, modem, speaker], the last one selected.
        assertEquals("3", run("pocketUnlimited.remove 1", "pocketUnlimited.selected"));
        // Removing entry 1, which sits below the selection at 4, moved the selection to 3, and the
        // removed modem went back to slot 1.
        assertEquals("computercraft:wireless_modem_normal x1", slot(1));
        // The list is now [speaker, modem, speaker]. Removing the selected entry 2 keeps the
        // selection at 2, which now names the last speaker; removing entry 2 again leaves one
        // speaker, and the selection is clamped to 1.
        assertEquals("2", run("pocketUnlimited.select 2", "pocketUnlimited.remove 2", "pocketUnlimited.selected"));
        assertEquals("1", run("pocketUnlimited.remove 2", "pocketUnlimited.selected"));
        assertEquals("error: invalid upgrade index", run("pocketUnlimited.remove 2"));

        // With all 36 slots full there is no room, so removing the last entry drops the speaker as
        // an item entity in the level, and the selection falls to 0.
        for (int i = 0; i < 36; i++) host.player.getInventory().setItem(i, Host.stack("minecraft:stone", 1));
        assertEquals("0", run("pocketUnlimited.remove 1", "pocketUnlimited.selected"));
        var lying = (ItemEntity) host.level.getEntities().get(0);
        assertTrue(lying.getItem().is(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse("computercraft:speaker"))));
    }

    @Test
    void combinedPeripheralJoinsChildren() {
        // Two speakers join the starting modem; the second speaker's key gets a numeric suffix and
        // becomes speaker_2.
        run("pocketUnlimited.equip 2", "pocketUnlimited.equip 2");
        var peripheral = host.pocket.peripheral();
        // The combined peripheral reports its own type and takes each child's type as an
        // additional type.
        assertEquals("multi_pocket_upgrade", peripheral.getType());
        assertEquals(Set.of("modem", "speaker"), peripheral.getAdditionalTypes());
        assertEquals("{speaker = peripheral(speaker), speaker_2 = peripheral(speaker), wireless_modem_normal = peripheral(modem)}", run("peripheral.upgrades"));
        assertEquals("peripheral(modem)", run("peripheral.upgrade wireless_modem_normal"));
        assertEquals("nil", run("peripheral.upgrade nothing"));
        assertEquals("error: bad argument #1 (string expected, got number)", run("peripheral.upgrade 1"));
        assertEquals("{{id = \"computercraft:wireless_modem_normal\", key = \"wireless_modem_normal\", type = \"modem\"}, "
                + "{id = \"computercraft:speaker\", key = \"speaker\", type = \"speaker\"}, {id = \"computercraft:speaker\", key = \"speaker_2\", type = \"speaker\"}}",
                run("peripheral.upgradeInfo"));
        // Child methods can be called both bare and prefixed with the child's key. Bare playNote
        // reached the first speaker, which is why speaker_playNote then returns 2 while speaker_2
        // keeps its own count of 1.
        assertEquals("true", run("peripheral.open 5", "peripheral.wireless_modem_normal_isOpen 5"));
        assertEquals("1", run("peripheral.playNote harp"));
        assertEquals("2", run("peripheral.speaker_playNote harp"));
        assertEquals("1", run("peripheral.speaker_2_playNote harp"));

        // When unlimited mode is enabled with no entries, the pocket has no peripheral at all.
        var bare = new Host();
        bare.pocket.setUpgrade(null);
        bare.run("pocketUnlimited.enable");
        assertEquals("error: no peripheral", bare.run("peripheral.upgrades"));
    }

    @Test
    void tickUpdatesEachChildThroughItsOwnAccessUntilLayoutChanges() {
        give(4, COUNTER);
        run("pocketUnlimited.equip 4", "pocketUnlimited.count", "pocketUnlimited.equip 4", "pocketUnlimited.count");
        var state = PocketUpgradeManager.load(host.pocket);
        // The expected counts imply one tick per host.run call: the first counter, equipped in the
        // first of the four calls, has 4 ticks, and the second, equipped in the third call, has 2.
        assertEquals(4, ticks(state.upgrades.get(1).data()));
        assertEquals(2, ticks(state.upgrades.get(2).data()));

        // Changed behind the peripheral's back: the next tick invalidates instead of updating.
        state.upgrades.remove(0);
        // Removing the modem shifts the counters down; saving without touching the peripheral
        // leaves its child list out of step with the stored list.
        PocketUpgradeManager.save(host.pocket, state);
        var before = host.pocket.peripheral();
        host.pocket.tick();
        // The first tick sees the mismatch and only invalidates the peripheral, so the counter now
        // at index 0 stays at 4 rather than 5.
        assertEquals(4, ticks(PocketUpgradeManager.load(host.pocket).upgrades.get(0).data()));
        host.pocket.tick();
        // After the next tick, a new combined peripheral is in place.
        assertFalse(before == host.pocket.peripheral());
    }

    @Test
    void upgradeWithoutPeripheralKeepsLayoutMatching() {
        // The SILENT counter has no peripheral, and the test expects the click not to rebuild the
        // combined peripheral.
        give(4, SILENT);
        run("pocketUnlimited.equip 2", "pocketUnlimited.equip 4", "peripheral.open 1");
        var before = host.pocket.peripheral();
        assertEquals("true", run("click"));
        assertSame(before, host.pocket.peripheral());
        // Channel 1 is open on the modem child, so the modem's update has set the light to a value
        // other than -1.
        assertTrue(host.pocket.getLight() != -1);
    }

    @Test
    void rightClickReachesEveryChild() {
        // One click followed by one playNote gives each speaker 2 notes, so the click reached both
        // speakers, not just the selected one.
        assertEquals("true", run("pocketUnlimited.equip 2", "pocketUnlimited.equip 2", "click"));
        assertEquals("2", run("peripheral.speaker_playNote harp"));
        assertEquals("2", run("peripheral.speaker_2_playNote harp"));
    }

    @Test
    void managerItemCarriesItsData() {
        var tag = new CompoundTag();
        tag.putString("note", "kept");
        var patch = DataComponentPatch.builder().set(DataComponents.CUSTOM_DATA, CustomData.of(tag)).build();
        // The manager's item stores the given data patch and reads it back unchanged; a plain
        // chest also counts as suitable, and its data is empty.
        var item = manager.getUpgradeItem(patch);
        assertEquals(patch, manager.getUpgradeData(item));
        var chest = Host.stack("minecraft:chest", 1);
        assertEquals(DataComponentPatch.EMPTY, manager.getUpgradeData(chest));
        assertTrue(manager.isItemSuitable(item) && manager.isItemSuitable(chest));
        assertFalse(manager.isItemSuitable(Host.stack("minecraft:stone", 1)));
    }

    @Test
    void storageDropsBadIdsClampsSelectionAndKeepsOtherData() {
        // On load, an entry whose id cannot be parsed is dropped, and selection 5, which is past
        // the one remaining entry, comes back as 0.
        var entries = new ListTag();
        for (var id : List.of("Not An Id", "computercraft:speaker")) {
            var entry = new CompoundTag();
            entry.putString("id", id);
            entries.add(entry);
        }
        var state = new CompoundTag();
        state.put("upgrades", entries);
        state.putInt("selected", 5);
        // The mod's state sits under its MOD_ID key beside an unrelated key, and next to another
        // set component and a removed component, all of which save must keep.
        var root = new CompoundTag();
        root.put(CcPocketUnlimitedMod.MOD_ID, state);
        root.putString("other", "kept");
        var other = new DataComponentType<>(ResourceLocation.fromNamespaceAndPath("test", "other"), CustomData.CODEC);
        var removed = new DataComponentType<>(ResourceLocation.fromNamespaceAndPath("test", "removed"), CustomData.CODEC);
        host.pocket.setUpgradeData(DataComponentPatch.builder().set(DataComponents.CUSTOM_DATA, CustomData.of(root))
                .set(other, CustomData.EMPTY).remove(removed).build());

        var loaded = PocketUpgradeManager.load(host.pocket);
        assertEquals(List.of(ResourceLocation.tryParse("computercraft:speaker")), loaded.upgrades.stream().map(PocketUpgradeManager.StoredUpgrade::id).toList());
        assertEquals(0, loaded.selected);

        PocketUpgradeManager.save(host.pocket, loaded);
        var saved = host.pocket.getUpgradeData();
        assertEquals("kept", saved.get(DataComponents.CUSTOM_DATA).orElseThrow().copyTag().getString("other"));
        assertEquals(CustomData.EMPTY, saved.get(other).orElseThrow());
        assertTrue(saved.get(removed).isEmpty());
    }
}
