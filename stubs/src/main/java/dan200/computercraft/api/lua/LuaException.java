// Plain stand-in for CC:Tweaked's LuaException: an error raised in Lua.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
