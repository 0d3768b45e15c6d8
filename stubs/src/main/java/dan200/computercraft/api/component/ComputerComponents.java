// Plain stand-in for CC:Tweaked's ComputerComponents.
package dan200.computercraft.api.component;

import dan200.computercraft.api.pocket.IPocketAccess;

public final class ComputerComponents {
    public static final ComputerComponent<IPocketAccess> POCKET = new ComputerComponent<>("computercraft:pocket");

    private ComputerComponents() {
    }
}
