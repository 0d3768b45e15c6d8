// Plain stand-in for CC:Tweaked's ILuaAPIFactory.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public interface ILuaAPIFactory {
    @Nullable ILuaAPI create(IComputerSystem computer);
}
