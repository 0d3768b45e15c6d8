// Plain stand-ins for CC:Tweaked's own wireless modem and speaker pocket upgrades, which the host registers in code.
package host;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.AbstractPocketUpgrade;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeType;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class BuiltInUpgrades {
    static final String MODEM = "computercraft:wireless_modem_normal";
    static final String SPEAKER = "computercraft:speaker";
    private static final int MODEM_LIGHT = 0xBA0000;

    private BuiltInUpgrades() {
    }

    static void register(Registry<IPocketUpgrade> upgrades) {
        upgrades.register(ResourceLocation.tryParse(MODEM), WirelessModem.TYPE.create(Host.stack(MODEM, 1)));
        upgrades.register(ResourceLocation.tryParse(SPEAKER), Speaker.TYPE.create(Host.stack(SPEAKER, 1)));
    }

    static final class WirelessModem extends AbstractPocketUpgrade {
        static final UpgradeType<WirelessModem> TYPE = UpgradeType.simpleWithCustomItem(WirelessModem::new);

        WirelessModem(ItemStack stack) {
            super("Wireless", stack);
        }

        @Override public UpgradeType<WirelessModem> getType() { return TYPE; }
        @Override public IPeripheral createPeripheral(IPocketAccess access) { return new ModemPeripheral(); }

        @Override
        public void update(IPocketAccess access, @Nullable IPeripheral peripheral) {
            access.setLight(peripheral instanceof ModemPeripheral modem && !modem.channels.isEmpty() ? MODEM_LIGHT : -1);
        }
    }

    public static final class ModemPeripheral implements IPeripheral {
        private final Set<Integer> channels = new HashSet<>();

        @Override public String getType() { return "modem"; }
        @Override public boolean equals(@Nullable IPeripheral other) { return other == this; }
        /**
         * Channels are stored here without a range check, unlike CC:Tweaked's modem, which rejects
         * channels outside 0 to 65535.
         */
        @LuaFunction public void open(int channel) { channels.add(channel); }
        @LuaFunction public void close(int channel) { channels.remove(channel); }
        @LuaFunction public boolean isOpen(int channel) { return channels.contains(channel); }
    }

    static final class Speaker extends AbstractPocketUpgrade {
        static final UpgradeType<Speaker> TYPE = UpgradeType.simpleWithCustomItem(Speaker::new);

        Speaker(ItemStack stack) {
            super("Noisy", stack);
        }

        @Override public UpgradeType<Speaker> getType() { return TYPE; }
        @Override public IPeripheral createPeripheral(IPocketAccess access) { return new SpeakerPeripheral(access); }

        @Override
        public boolean onRightClick(Level world, IPocketAccess access, @Nullable IPeripheral peripheral) {
            // A right-click plays a note in this stub; CC:Tweaked's speaker upgrade does not
            // handle right-clicks.
            playNote(access);
            return true;
        }
    }

    public static final class SpeakerPeripheral implements IPeripheral {
        private final IPocketAccess access;

        SpeakerPeripheral(IPocketAccess access) {
            this.access = access;
        }

        @Override public String getType() { return "speaker"; }
        @Override public boolean equals(@Nullable IPeripheral other) { return other == this; }
        /**
         * The instrument is ignored, and a running count of notes is returned, whereas
         * CC:Tweaked's playNote returns whether the note was played.
         */
        @LuaFunction public int playNote(String instrument) { return BuiltInUpgrades.playNote(access); }
    }

    // The count of notes lives in the speaker's own upgrade data, so each speaker keeps its own.
    private static int playNote(IPocketAccess access) {
        var data = access.getUpgradeData().get(DataComponents.CUSTOM_DATA);
        var tag = data == null || data.isEmpty() ? new CompoundTag() : data.get().copyTag();
        tag.putInt("notes", tag.getInt("notes") + 1);
        access.setUpgradeData(DataComponentPatch.builder().set(DataComponents.CUSTOM_DATA, CustomData.of(tag)).build());
        return tag.getInt("notes");
    }
}
