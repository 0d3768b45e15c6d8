// Plain stand-in for CC:Tweaked's ILuaContext: the context a Lua call runs in.
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
