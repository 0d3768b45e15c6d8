// Plain stand-in for CC:Tweaked's IPeripheral: its public @LuaFunction methods are callable from Lua.
package dan200.computercraft.api.peripheral;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IPeripheral {
    String getType();

    default Set<String> getAdditionalTypes() {
        return Set.of();
    }

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    boolean equals(@Nullable IPeripheral other);
}
