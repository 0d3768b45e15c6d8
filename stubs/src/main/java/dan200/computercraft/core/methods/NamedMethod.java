// Plain stand-in for CC:Tweaked's NamedMethod: a Lua method's name and how it runs.
package dan200.computercraft.core.methods;

public record NamedMethod<T>(String name, T method, boolean mainThread) {
}
