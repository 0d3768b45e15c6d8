// Plain stand-in for CC:Tweaked's MethodSupplier: hands each Lua method of an object to a consumer.
package dan200.computercraft.core.methods;

public interface MethodSupplier<T> {
    boolean forEachMethod(Object object, TargetedConsumer<T> consumer);

    interface TargetedConsumer<T> {
        void accept(Object target, String name, T method, NamedMethod<T> info);
    }
}
