/*
 * Keeps a list of ordinary pocket upgrades and a selected index inside the custom-data component
 * of the pocket's upgrade data, while the pocket's real equipped upgrade is the unlimited one.
 * enable swaps the current upgrade for the unlimited one and carries the old upgrade over as the
 * first stored entry. load and save convert between that component patch and a mutable State
 * through fromPatch and toPatch. Each stored id is turned back into a registry holder only when
 * needed. ChildPocketAccess presents one stored entry as a pocket of its own and does a fresh load
 * and save of the root on every call, so it never holds stale state.
 */
package com.fenlavia.ccpocketunlimited;

import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class PocketUpgradeManager {
    /**
     * The state lives under a compound keyed by the mod id inside custom data, so other keys in
     * the same custom data are left alone.
     */
    private static final String ROOT_TAG = CcPocketUnlimitedMod.MOD_ID;
    private static final String UPGRADES_TAG = "upgrades";
    private static final String SELECTED_TAG = "selected";
    private static final String UPGRADE_ID_TAG = "id";
    private static final String UPGRADE_DATA_TAG = "data";

    private PocketUpgradeManager() {
    }

    /**
     * True only when the equipped upgrade is the unlimited one; a pocket with no upgrade counts as
     * disabled.
     */
    static boolean isEnabled(IPocketAccess access) {
        UpgradeData<IPocketUpgrade> upgrade = access.getUpgrade();
        return upgrade != null && upgrade.upgrade() instanceof UnlimitedPocketUpgrade;
    }

    /**
     * Returns false without changes when already enabled or when the unlimited upgrade id cannot
     * be found in the level's registry.
     */
    static boolean enable(IPocketAccess access) {
        if (isEnabled(access)) return false;
        var managerHolder = resolveHolder(access, CcPocketUnlimitedMod.UNLIMITED_UPGRADE_ID);
        if (managerHolder == null) return false;

        UpgradeData<IPocketUpgrade> current = access.getUpgrade();
        ArrayList<StoredUpgrade> upgrades = new ArrayList<>();
        int selected = -1;
        // An empty pocket starts with an empty list and selected -1; otherwise the previous
        // upgrade, with its own data, becomes entry 0 and is selected.
        if (current != null && !(current.upgrade() instanceof UnlimitedPocketUpgrade)) {
            upgrades.add(fromUpgradeData(current));
            selected = 0;
        }

        // The new patch is built from EMPTY, so the old upgrade's data survives only inside its
        // stored entry.
        access.setUpgrade(UpgradeData.of(managerHolder, toPatch(DataComponentPatch.EMPTY, new State(upgrades, selected))));
        access.invalidatePeripheral();
        return true;
    }

    static State load(IPocketAccess access) {
        return fromPatch(access.getUpgradeData());
    }

    /**
     * The patch is layered on the current data so other components survive; with an upgrade
     * present it is re-set with the same holder, otherwise only the data is replaced.
     */
    static void save(IPocketAccess access, State state) {
        DataComponentPatch patch = toPatch(access.getUpgradeData(), state);
        UpgradeData<IPocketUpgrade> current = access.getUpgrade();
        if (current == null) {
            access.setUpgradeData(patch);
        } else {
            access.setUpgrade(UpgradeData.of(current.holder(), patch));
        }
    }

    /**
     * The first holder in registry iteration order whose upgrade accepts the stack wins; the
     * unlimited upgrade itself is skipped so it cannot be stored inside its own list.
     */
    static Optional<UpgradeData<IPocketUpgrade>> findUpgradeForItem(IPocketAccess access, ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        var registry = registry(access);
        for (var holder : registry.holders().toList()) {
            IPocketUpgrade upgrade = holder.value();
            if (upgrade instanceof UnlimitedPocketUpgrade || !upgrade.isItemSuitable(stack)) continue;
            return Optional.of(UpgradeData.of(holder, upgrade.getUpgradeData(stack)));
        }
        return Optional.empty();
    }

    /**
     * Clamps selected first, e.g. selected 5 with 3 entries uses index 2; returns null rather than
     * trying another entry when that id no longer resolves or names the unlimited upgrade.
     */
    static @Nullable ActiveUpgrade resolveActive(IPocketAccess access, State state) {
        if (state.upgrades.isEmpty()) return null;
        int selected = normalizeSelected(state.selected, state.upgrades.size());
        StoredUpgrade entry = state.upgrades.get(selected);
        var holder = resolveHolder(access, entry.id);
        if (holder == null || holder.value() instanceof UnlimitedPocketUpgrade) return null;
        return new ActiveUpgrade(selected, UpgradeData.of(holder, entry.data));
    }

    /**
     * Entries that fail to resolve are skipped but the others keep their original positions, so
     * [a, missing, c] gives indexes 0 and 2.
     */
    static List<ActiveUpgrade> resolveAll(IPocketAccess access, State state) {
        ArrayList<ActiveUpgrade> upgrades = new ArrayList<>();
        for (int i = 0; i < state.upgrades.size(); i++) {
            StoredUpgrade entry = state.upgrades.get(i);
            var holder = resolveHolder(access, entry.id);
            if (holder == null || holder.value() instanceof UnlimitedPocketUpgrade) continue;
            upgrades.add(new ActiveUpgrade(i, UpgradeData.of(holder, entry.data)));
        }
        return upgrades;
    }

    /**
     * Reloads the state on every call; an out-of-range index or an unresolvable id gives null.
     */
    static @Nullable UpgradeData<IPocketUpgrade> getEntry(IPocketAccess access, int index) {
        State state = load(access);
        if (index < 0 || index >= state.upgrades.size()) return null;
        StoredUpgrade entry = state.upgrades.get(index);
        var holder = resolveHolder(access, entry.id);
        if (holder == null || holder.value() instanceof UnlimitedPocketUpgrade) return null;
        return UpgradeData.of(holder, entry.data);
    }

    /**
     * Returns EMPTY when the stored id no longer names a registered upgrade, so callers must
     * expect an empty stack.
     */
    static ItemStack toItem(IPocketAccess access, StoredUpgrade entry) {
        var holder = resolveHolder(access, entry.id);
        if (holder == null) return ItemStack.EMPTY;
        IPocketUpgrade upgrade = holder.value();
        // Prefers the item built from the stored data, so that data is not lost, and falls back to
        // the crafting item. Either way a copy is returned, so callers can hand it to an inventory.
        ItemStack display = upgrade.getUpgradeItem(entry.data);
        if (!display.isEmpty()) return display.copy();
        ItemStack crafting = upgrade.getCraftingItem();
        return crafting.isEmpty() ? ItemStack.EMPTY : crafting.copy();
    }

    /**
     * The child holds only the position, so each call acts on whatever entry sits at that index
     * when it runs.
     */
    static IPocketAccess createChildAccess(IPocketAccess root, int index) {
        return new ChildPocketAccess(root, index);
    }

    static @Nullable Player getPlayer(IPocketAccess access) {
        Entity entity = access.getEntity();
        return entity instanceof Player player ? player : null;
    }

    /**
     * Inventory.add leaves any part that did not fit in the stack, and that remainder is dropped
     * at the player; with no player holding the pocket, the item is spawned at the pocket's
     * position with a 20-tick pickup delay.
     */
    static void giveOrDrop(IPocketAccess access, ItemStack stack) {
        if (stack.isEmpty()) return;
        Player player = getPlayer(access);
        if (player != null) {
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            player.getInventory().setChanged();
            return;
        }

        Vec3 pos = access.getPosition();
        var level = access.getLevel();
        ItemEntity item = new ItemEntity(level, pos.x, pos.y, pos.z, stack);
        item.setPickUpDelay(20);
        level.addFreshEntity(item);
    }

    /**
     * View used while unlimited mode is off: the equipped upgrade as a one-entry list selected at
     * 0, or an empty state.
     */
    static State singletonFromCurrent(IPocketAccess access) {
        UpgradeData<IPocketUpgrade> current = access.getUpgrade();
        if (current == null || current.upgrade() instanceof UnlimitedPocketUpgrade) return State.empty();
        return new State(List.of(fromUpgradeData(current)), 0);
    }

    static StoredUpgrade fromUpgradeData(UpgradeData<IPocketUpgrade> upgradeData) {
        return new StoredUpgrade(upgradeData.holder().key().location(), upgradeData.data());
    }

    private static Registry<IPocketUpgrade> registry(IPocketAccess access) {
        // registryOrThrow throws if the level has no pocket upgrade registry.
        return access.getLevel().registryAccess().registryOrThrow(IPocketUpgrade.REGISTRY);
    }

    private static @Nullable Holder.Reference<IPocketUpgrade> resolveHolder(IPocketAccess access, ResourceLocation id) {
        ResourceKey<IPocketUpgrade> key = ResourceKey.create(IPocketUpgrade.REGISTRY, id);
        // Null when the id is not present in the registry.
        return registry(access).getHolder(key).orElse(null);
    }

    private static State fromPatch(DataComponentPatch patch) {
        // patch.get gives null when the patch does not mention the component and an empty Optional
        // when it removes it; both are treated as no custom data.
        Optional<? extends CustomData> customDataEntry = patch.get(DataComponents.CUSTOM_DATA);
        CustomData customData = customDataEntry == null ? null : customDataEntry.orElse(null);
        CompoundTag root = customData == null ? new CompoundTag() : customData.copyTag();
        // Data without the mod's compound reads as an empty state.
        if (!root.contains(ROOT_TAG, Tag.TAG_COMPOUND)) return State.empty();
        CompoundTag stateTag = root.getCompound(ROOT_TAG);

        ArrayList<StoredUpgrade> upgrades = new ArrayList<>();
        // getList with a type filter yields an empty list when the key is missing or holds another
        // tag type.
        ListTag entries = stateTag.getList(UPGRADES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entryTag.getString(UPGRADE_ID_TAG));
            // Entries whose id string does not parse are dropped, which shifts later entries down
            // by one.
            if (id == null) continue;
            // A missing data tag becomes an empty compound, which decodes to an empty patch.
            Tag dataTag = entryTag.contains(UPGRADE_DATA_TAG) ? entryTag.get(UPGRADE_DATA_TAG) : new CompoundTag();
            upgrades.add(new StoredUpgrade(id, decodePatch(dataTag)));
        }

        // getInt yields 0 when the key is missing, so a tag without it selects the first entry.
        int selected = stateTag.getInt(SELECTED_TAG);
        return new State(upgrades, normalizeSelected(selected, upgrades.size()));
    }

    /**
     * Returns a copy of existing with every set and removed component kept, and only the mod's
     * compound inside custom data replaced.
     */
    private static DataComponentPatch toPatch(DataComponentPatch existing, State state) {
        CompoundTag stateTag = new CompoundTag();
        ListTag upgradeTags = new ListTag();
        for (StoredUpgrade upgrade : state.upgrades) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString(UPGRADE_ID_TAG, upgrade.id.toString());
            entryTag.put(UPGRADE_DATA_TAG, encodePatch(upgrade.data));
            upgradeTags.add(entryTag);
        }
        stateTag.put(UPGRADES_TAG, upgradeTags);
        stateTag.putInt(SELECTED_TAG, normalizeSelected(state.selected, state.upgrades.size()));

        Optional<? extends CustomData> existingCustomDataEntry = existing.get(DataComponents.CUSTOM_DATA);
        CustomData existingCustomData = existingCustomDataEntry == null ? null : existingCustomDataEntry.orElse(null);
        CompoundTag root = existingCustomData == null ? new CompoundTag() : existingCustomData.copyTag();
        root.put(ROOT_TAG, stateTag);

        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        // Copying removals as well as values keeps what the existing patch does to other
        // components.
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : existing.entrySet()) copyEntry(builder, entry.getKey(), entry.getValue());
        builder.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return builder.build();
    }

    /**
     * The raw casts are needed because the wildcard component type and value cannot be matched
     * generically.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void copyEntry(DataComponentPatch.Builder builder, DataComponentType<?> type, Optional<?> value) {
        if (value.isPresent()) {
            builder.set((DataComponentType) type, value.get());
        } else {
            builder.remove((DataComponentType) type);
        }
    }

    static Tag encodePatch(DataComponentPatch patch) {
        // An encoding error is swallowed and an empty compound is stored instead.
        return DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, patch).result().orElseGet(CompoundTag::new);
    }

    static DataComponentPatch decodePatch(@Nullable Tag tag) {
        if (tag == null) return DataComponentPatch.EMPTY;
        // Null, malformed or undecodable tags all give EMPTY, with parse errors discarded.
        return DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(DataComponentPatch.EMPTY);
    }

    /**
     * Clamps into the list's range; with size 3, -1 gives 0 and 7 gives 2, and any empty list
     * gives -1, so callers check emptiness before indexing.
     */
    private static int normalizeSelected(int selected, int size) {
        if (size <= 0) return -1;
        if (selected < 0) return 0;
        if (selected >= size) return size - 1;
        return selected;
    }

    /**
     * The id is not checked against the registry here; resolution happens when the entry is used.
     */
    record StoredUpgrade(ResourceLocation id, DataComponentPatch data) {
    }

    /**
     * Mutable working copy: the constructor copies the list into an ArrayList so callers can add
     * and remove, and selected may be set freely since toPatch clamps it again on save.
     */
    static final class State {
        final List<StoredUpgrade> upgrades;
        int selected;

        State(List<StoredUpgrade> upgrades, int selected) {
            this.upgrades = new ArrayList<>(upgrades);
            this.selected = normalizeSelected(selected, upgrades.size());
        }

        static State empty() {
            return new State(List.of(), -1);
        }
    }

    /**
     * index is the entry's position in State.upgrades, not its position in any filtered list.
     */
    record ActiveUpgrade(int index, UpgradeData<IPocketUpgrade> upgrade) {
    }

    // Presents one stored upgrade as its own pocket access; everything else is delegated to the root pocket.
    private static final class ChildPocketAccess implements IPocketAccess {
        private final IPocketAccess root;
        private final int index;

        private ChildPocketAccess(IPocketAccess root, int index) {
            this.root = root;
            this.index = index;
        }

        @Override public ServerLevel getLevel() { return root.getLevel(); }
        @Override public Vec3 getPosition() { return root.getPosition(); }
        @Override public @Nullable Entity getEntity() { return root.getEntity(); }
        @Override public int getColour() { return root.getColour(); }
        @Override public void setColour(int colour) { root.setColour(colour); }
        @Override public int getLight() { return root.getLight(); }
        @Override public void setLight(int colour) { root.setLight(colour); }

        @Override
        public @Nullable UpgradeData<IPocketUpgrade> getUpgrade() {
            // Null when the entry is out of range or its id no longer resolves.
            return getEntry(root, index);
        }

        @Override
        public void setUpgrade(@Nullable UpgradeData<IPocketUpgrade> upgrade) {
            // A null upgrade is ignored below, so an entry leaves the list only through edits to
            // the root's State.
            State state = load(root);
            if (index < 0 || index >= state.upgrades.size()) return;
            if (upgrade == null) return;
            state.upgrades.set(index, fromUpgradeData(upgrade));
            save(root, state);
        }

        @Override
        public DataComponentPatch getUpgradeData() {
            State state = load(root);
            if (index < 0 || index >= state.upgrades.size()) return DataComponentPatch.EMPTY;
            // Returns the stored data even when the entry's id no longer resolves.
            return state.upgrades.get(index).data;
        }

        @Override
        public void setUpgradeData(DataComponentPatch data) {
            // Keeps the entry's id, replaces only its data and writes the whole state back through
            // the root.
            State state = load(root);
            if (index < 0 || index >= state.upgrades.size()) return;
            StoredUpgrade entry = state.upgrades.get(index);
            state.upgrades.set(index, new StoredUpgrade(entry.id, data));
            save(root, state);
        }

        @Override
        public void invalidatePeripheral() {
            // Forwarded so a change in any entry refreshes the root pocket.
            root.invalidatePeripheral();
        }
    }
}
