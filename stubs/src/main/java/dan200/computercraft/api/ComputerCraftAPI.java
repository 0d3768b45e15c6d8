// Plain stand-in for CC:Tweaked's ComputerCraftAPI: keeps the Lua API factories the host asks for each computer.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.ILuaAPIFactory;

import java.util.ArrayList;
import java.util.List;

public final class ComputerCraftAPI {
    private static final List<ILuaAPIFactory> API_FACTORIES = new ArrayList<>();

    private ComputerCraftAPI() {
    }

    public static void registerAPIFactory(ILuaAPIFactory factory) {
        API_FACTORIES.add(factory);
    }

    public static List<ILuaAPIFactory> getAPIFactories() {
        return List.copyOf(API_FACTORIES);
    }
}
