// Plain stand-in for CC:Tweaked's MethodResult: the values a Lua call returns.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public final class MethodResult {
    private final @Nullable Object[] result;

    private MethodResult(@Nullable Object[] result) {
        this.result = result;
    }

    public static MethodResult of(@Nullable Object... values) {
        return new MethodResult(values == null ? new Object[] { null } : values);
    }

    public @Nullable Object[] getResult() {
        return result;
    }
}
