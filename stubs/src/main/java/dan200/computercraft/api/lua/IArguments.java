// Plain stand-in for CC:Tweaked's IArguments: the values a Lua call passes, checked by type.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public interface IArguments {
    @Nullable Object get(int index);

    default String getString(int index) throws LuaException {
        if (get(index) instanceof String value) return value;
        throw badArgument(index, "string");
    }

    default int getInt(int index) throws LuaException {
        // intValue truncates any Number here, NaN and infinity included, whereas CC:Tweaked
        // rejects non-finite numbers.
        if (get(index) instanceof Number value) return value.intValue();
        throw badArgument(index, "number");
    }

    private LuaException badArgument(int index, String expected) {
        var value = get(index);
        var actual = value == null ? "nil" : value instanceof Number ? "number" : value instanceof Boolean ? "boolean" : value instanceof String ? "string" : "table";
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + actual + ")");
    }
}
