// Plain stand-in for CC:Tweaked's IComputerAccess: the computer a peripheral is attached to.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
}
