/*
 * Registers the mod's pocket upgrade type and, after common setup, adds a Lua API to each computer
 * that has a pocket component. The upgrade type is registered through the mod event bus when
 * registry events fire. The API factory is queued with enqueueWork so it runs on the main thread
 * rather than in parallel with other mods' setup. Computers without a pocket component get no API,
 * because the factory returns null for them.
 */
package com.fenlavia.ccpocketunlimited;

import com.mojang.logging.LogUtils;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.component.ComputerComponents;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeType;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

@Mod(CcPocketUnlimitedMod.MOD_ID)
public final class CcPocketUnlimitedMod {
    public static final String MOD_ID = "ccpocketunlimited";

    public static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation UNLIMITED_UPGRADE_ID = ResourceLocation.fromNamespaceAndPath(MOD_ID, "unlimited");
    /**
     * One shared type object; the registration supplier below hands back this same instance.
     */
    public static final UpgradeType<UnlimitedPocketUpgrade> UNLIMITED_UPGRADE_TYPE = UpgradeType.simpleWithCustomItem(UnlimitedPocketUpgrade::new);

    public CcPocketUnlimitedMod(IEventBus modEventBus) {
        modEventBus.addListener(this::registerUpgradeTypes);
        modEventBus.addListener(this::commonSetup);
    }

    private void registerUpgradeTypes(RegisterEvent event) {
        event.register(IPocketUpgrade.typeRegistry(), UNLIMITED_UPGRADE_ID, () -> UNLIMITED_UPGRADE_TYPE);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the call because common setup handlers can run concurrently across
        // mods.
        event.enqueueWork(() -> ComputerCraftAPI.registerAPIFactory(computer -> {
            IPocketAccess pocket = computer.getComponent(ComputerComponents.POCKET);
            return pocket == null ? null : new UnlimitedPocketApi(pocket);
        }));
    }
}
