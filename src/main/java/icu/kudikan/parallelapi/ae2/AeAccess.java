/*
 * Reaches methods and fields by name through reflection, turning every lookup or access failure
 * into an IllegalStateException. call searches hierarchy, which is the class chain followed by all
 * interfaces breadth-first, and takes the first declared method whose name, static flag and
 * parameters accept the arguments; invoke then rethrows the target's own unchecked exceptions
 * unchanged. get and set go through field, which looks only at instance fields on the superclass
 * chain. type and enumValue resolve classes through an anchor object's class loader, so lookups
 * happen in that object's loading context.
 */
package icu.kudikan.parallelapi.ae2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reflection helper for the AE2, ExtendedAE and Glodium members that are reached by name, so
 * the mod needs none of those mods at compile time. Members are found through superclasses and
 * interfaces, non-public ones included; a missing member is an {@link IllegalStateException}.
 */
public final class AeAccess {
    private AeAccess() {
    }

    /** Calls {@code name}; a {@link Class} target calls a static method. */
    public static Object call(Object target, String name, Object... arguments) {
        // A Class target switches to static lookup, so the instance methods of the Class object
        // itself can never be reached through call.
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        // The first match wins. Classes are scanned subclass first, so an override is found before
        // the method it overrides. Within one class the order is whatever getDeclaredMethods
        // returns, so two overloads that both accept the arguments may resolve either way.
        for (Class<?> type : hierarchy(owner)) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && Modifier.isStatic(method.getModifiers()) == statics
                        && accepts(method.getParameterTypes(), arguments)) {
                    // Static methods get a null receiver, which Method.invoke ignores for them.
                    return invoke(method, statics ? null : target, arguments);
                }
            }
        }
        // For example, "No method a.B#tick taking 2 argument(s)".
        throw new IllegalStateException("No method " + owner.getName() + "#" + name
                + " taking " + arguments.length + " argument(s)");
    }

    /** Reads an instance field; primitives come boxed. */
    public static Object get(Object target, String name) {
        try {
            // Field.get boxes a primitive value, so an int field comes back as an Integer.
            return field(target, name).get(target);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            // A value of the wrong type makes Field.set throw IllegalArgumentException, which
            // passes through unwrapped; only IllegalAccessException is converted.
            field(target, name).set(target, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Loads a class by its binary name through the anchor's class loader. */
    public static Class<?> type(Object anchor, String binaryName) {
        ClassLoader loader = anchor.getClass().getClassLoader();
        try {
            // With initialize set to false, the class is loaded but its static initialisers do not
            // run here.
            return Class.forName(binaryName, false, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Missing class " + binaryName, exception);
        }
    }

    public static Object enumValue(Object anchor, String enumBinaryName, String constant) {
        for (Object value : type(anchor, enumBinaryName).getEnumConstants()) {
            // Constants match by Enum.name(), the declared identifier, not by toString().
            if (((Enum<?>) value).name().equals(constant))
                return value;
        }
        throw new IllegalStateException("No constant " + enumBinaryName + "." + constant);
    }

    private static Field field(Object target, String name) {
        // Only superclasses are walked here, unlike in call, because interfaces declare no
        // instance fields. The first match wins, so a subclass field shadows a superclass field of
        // the same name.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    // Made accessible before returning, so private and package fields can be read
                    // and written by get and set.
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalStateException("No field " + target.getClass().getName() + "#" + name);
    }

    /** The class, its superclasses, then every interface that they implement. */
    private static List<Class<?>> hierarchy(Class<?> owner) {
        List<Class<?>> classes = new ArrayList<>();
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        Deque<Class<?>> pending = new ArrayDeque<>();
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            classes.add(type);
            // Only the direct interfaces of each class are queued here; their super-interfaces are
            // expanded by the loop below.
            pending.addAll(List.of(type.getInterfaces()));
        }
        while (!pending.isEmpty()) {
            Class<?> next = pending.poll();
            if (interfaces.add(next))
                pending.addAll(List.of(next.getInterfaces()));
        }
        // Interfaces come after every class, so a default method is picked only when no class in
        // the chain declares a matching method.
        classes.addAll(interfaces);
        return classes;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] arguments) {
        if (parameters.length != arguments.length)
            return false;
        for (int index = 0; index < parameters.length; index++) {
            Object argument = arguments[index];
            // A null argument fits any reference parameter but never a primitive one. A non-null
            // argument must be an instance of the parameter type, with primitives boxed first. So
            // an Integer matches an int parameter but not a long one, because no widening is
            // applied.
            if (argument == null ? parameters[index].isPrimitive() : !boxed(parameters[index]).isInstance(argument))
                return false;
        }
        return true;
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == double.class)
            return Double.class;
        if (type == boolean.class)
            return Boolean.class;
        if (type == float.class)
            return Float.class;
        if (type == short.class)
            return Short.class;
        if (type == byte.class)
            return Byte.class;
        // char is the only primitive left once the seven above are ruled out.
        return Character.class;
    }

    private static Object invoke(Method method, Object target, Object[] arguments) {
        try {
            // Set on every call so that private and protected methods found in the hierarchy can
            // be invoked.
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // Unwraps the reflective wrapper so callers see the target's own RuntimeException or
            // Error; a checked cause is wrapped in IllegalStateException instead.
            if (cause instanceof RuntimeException runtime)
                throw runtime;
            if (cause instanceof Error error)
                throw error;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
