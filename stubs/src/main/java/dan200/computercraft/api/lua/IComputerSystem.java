// Plain stand-in for CC:Tweaked's IComputerSystem: the computer an API factory builds for.
package dan200.computercraft.api.lua;

import dan200.computercraft.api.component.ComputerComponent;

import org.jetbrains.annotations.Nullable;

public interface IComputerSystem {
    <T> @Nullable T getComponent(ComputerComponent<T> component);
}
