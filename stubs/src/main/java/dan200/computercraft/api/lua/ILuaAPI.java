// Plain stand-in for CC:Tweaked's ILuaAPI: a global Lua API, also reachable through require.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public interface ILuaAPI {
    String[] getNames();

    default @Nullable String getModuleName() {
        return null;
    }
}
