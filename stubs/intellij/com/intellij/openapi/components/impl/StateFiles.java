// Stand-in for the IntelliJ Platform: keeps the states of persistent components in files of the config folder
// (<config>/states/<level>_<owner>_<name>.json, plain JSON), so that they outlive the process, written from the
// plug-in's call sites. A state is kept by its properties as the platform's serializer takes them: public getters with
// setters, collections and maps filled in place, public fields and fields with serializer annotations, none marked
// @Transient; a property with an @OptionTag converter is kept as the converter's text. A property whose value cannot be
// written or read back is left out.
package com.intellij.openapi.components.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.Transient;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StateFiles {
    private static final Logger LOG = Logger.getInstance(StateFiles.class);
    private static final Gson GSON = new Gson();

    private StateFiles() {
    }

    /** One property of a state: read with {@code get}, written with {@code set} (null when it is filled in place). */
    @SuppressWarnings("rawtypes")
    private record Property(Type type, Method getter, Method setter, Field field, Converter converter) {
        Object get(Object state) throws ReflectiveOperationException {
            return getter != null ? getter.invoke(state) : field.get(state);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void set(Object state, Object value) throws ReflectiveOperationException {
            Object current = get(state);
            if (setter != null) setter.invoke(state, value);
            else if (field != null && !Modifier.isFinal(field.getModifiers())) field.set(state, value);
            else if (current instanceof Collection c && value instanceof Collection v) { c.clear(); c.addAll(v); }
            else if (current instanceof Map m && value instanceof Map v) { m.clear(); m.putAll(v); }
        }
    }

    private static Map<String, Property> properties(Class<?> cls) {
        Map<String, Property> properties = new LinkedHashMap<>();
        for (Method getter : cls.getMethods()) {
            String name = getter.getName();
            String suffix = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : "";
            if (suffix.isEmpty() || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())
                || getter.getDeclaringClass() == Object.class || getter.isAnnotationPresent(Transient.class)) continue;
            Method setter = Arrays.stream(cls.getMethods()).filter(m -> m.getName().equals("set" + suffix) && m.getParameterCount() == 1).findFirst().orElse(null);
            boolean inPlace = Collection.class.isAssignableFrom(getter.getReturnType()) || Map.class.isAssignableFrom(getter.getReturnType());
            if (setter != null || inPlace) properties.put(Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1), new Property(getter.getGenericReturnType(), getter, setter, null, converter(getter)));
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                boolean annotated = Arrays.stream(field.getAnnotations()).anyMatch(a -> a.annotationType().getPackageName().equals("com.intellij.util.xmlb.annotations"));
                if (Modifier.isStatic(modifiers) || field.isSynthetic() || field.getName().contains("$") || field.isAnnotationPresent(Transient.class)
                    || !(annotated || Modifier.isPublic(modifiers)) || properties.containsKey(field.getName())) continue;
                field.setAccessible(true);
                properties.put(field.getName(), new Property(field.getGenericType(), null, null, field, converter(field)));
            }
        }
        return properties;
    }

    @SuppressWarnings("rawtypes")
    private static Converter converter(AnnotatedElement element) {
        OptionTag tag = element.getAnnotation(OptionTag.class);
        if (tag == null || tag.converter() == Converter.class) return null;
        try {
            Constructor<? extends Converter> constructor = tag.converter().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Path file(String key) {
        return Path.of(PathManager.getConfigPath(), "states", key.replaceAll("[^\\w.-]", "_") + ".json");
    }

    /** The class of the state that {@code type} gives PersistentStateComponent; {@code bound} holds the type variables known so far. */
    static Class<?> stateClass(Type type, Map<TypeVariable<?>, Type> bound) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type);
        if (type instanceof ParameterizedType p) {
            bound = new HashMap<>(bound);
            for (int i = 0; i < raw.getTypeParameters().length; i++) {
                Type argument = p.getActualTypeArguments()[i];
                bound.put(raw.getTypeParameters()[i], bound.getOrDefault(argument, argument));
            }
            Type state = bound.get(raw.getTypeParameters()[0]);
            if (raw == PersistentStateComponent.class) return state instanceof ParameterizedType s ? (Class<?>) s.getRawType() : state instanceof Class<?> c ? c : null;
        }
        List<Type> supers = new ArrayList<>(Arrays.asList(raw.getGenericInterfaces()));
        if (raw.getGenericSuperclass() != null) supers.add(raw.getGenericSuperclass());
        for (Type s : supers) {
            Class<?> found = stateClass(s, bound);
            if (found != null) return found;
        }
        return null;
    }

    /** A new state of {@code stateClass} with the values saved under {@code key}, as the platform hands to loadState; null when there are none. */
    static Object read(String key, Class<?> stateClass) {
        Path file = file(key);
        if (stateClass == null || !Files.isRegularFile(file)) return null;
        JsonObject saved;
        Object state;
        try {
            saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            Constructor<?> constructor = stateClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            state = constructor.newInstance();
        } catch (Throwable t) {
            LOG.info("Cannot read the state in " + file + ": " + t);
            return null;
        }
        properties(stateClass).forEach((name, property) -> {
            JsonElement value = saved.get(name);
            if (value == null) return;
            try {
                property.set(state, property.converter() != null ? property.converter().fromString(value.getAsString()) : GSON.fromJson(value, property.type()));
            } catch (Throwable t) {
                LOG.info("Cannot read " + name + " of " + key + ": " + t);
            }
        });
        return state;
    }

    static void write(String key, Object state) {
        JsonObject json = new JsonObject();
        properties(state.getClass()).forEach((name, property) -> {
            try {
                Object value = property.get(state);
                // Every non-null property goes into the file, even one still equal to its default,
                // whereas the platform's serializer leaves out values that match those of a
                // freshly made state.
                if (value != null) json.add(name, property.converter() != null ? new JsonPrimitive(property.converter().toString(value)) : GSON.toJsonTree(value, property.type()));
            } catch (Throwable t) {
                LOG.info("Cannot write " + name + " of " + key + ": " + t);
            }
        });
        Path file = file(key);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json));
        } catch (Throwable t) {
            LOG.info("Cannot write the state of " + key + ": " + t);
        }
    }
}
