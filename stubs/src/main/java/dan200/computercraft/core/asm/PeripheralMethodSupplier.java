// Plain stand-in for CC:Tweaked's PeripheralMethodSupplier: finds public @LuaFunction methods by reflection.
package dan200.computercraft.core.asm;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.core.methods.MethodSupplier;
import dan200.computercraft.core.methods.NamedMethod;
import dan200.computercraft.core.methods.PeripheralMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class PeripheralMethodSupplier {
    private PeripheralMethodSupplier() {
    }

    /**
     * This stub ignores genericMethods, unlike CC:Tweaked, which also exposes the generic methods
     * passed to it.
     */
    public static MethodSupplier<PeripheralMethod> create(List<?> genericMethods) {
        return (object, consumer) -> {
            var methods = Arrays.stream(object.getClass().getMethods()).filter(method -> method.isAnnotationPresent(LuaFunction.class))
                    .sorted(Comparator.comparing(Method::getName)).toList();
            for (var method : methods) {
                PeripheralMethod call = (target, context, computer, args) -> invoke(method, target, args);
                consumer.accept(object, method.getName(), call, new NamedMethod<>(method.getName(), call, method.getAnnotation(LuaFunction.class).mainThread()));
            }
            return !methods.isEmpty();
        };
    }

    private static MethodResult invoke(Method method, Object target, IArguments args) throws LuaException {
        var types = method.getParameterTypes();
        var values = new Object[types.length];
        // Only int and String parameters are checked here; CC:Tweaked also converts other argument
        // types, such as boolean and double.
        for (int i = 0; i < types.length; i++) values[i] = types[i] == int.class ? (Object) args.getInt(i) : types[i] == String.class ? args.getString(i) : args.get(i);
        try {
            var result = method.invoke(target, values);
            if (method.getReturnType() == void.class) return MethodResult.of();
            return result instanceof MethodResult methodResult ? methodResult : MethodResult.of(result);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LuaException luaException) throw luaException;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
