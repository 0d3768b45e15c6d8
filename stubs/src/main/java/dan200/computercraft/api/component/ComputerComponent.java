// Plain stand-in for CC:Tweaked's ComputerComponent: a named part a computer may have.
package dan200.computercraft.api.component;

public record ComputerComponent<T>(String id) {
}
