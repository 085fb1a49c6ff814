// Stand-in for Paper's API, written from ZalviFen's calls: the aliases of the types stored in YAML.
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;

public final class ConfigurationSerialization {
    /** The key of a stored map that names its type. */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> BY_ALIAS = new LinkedHashMap<>();

    static {
        registerClass(Location.class, "org.bukkit.Location");
        registerClass(PotionEffect.class, "PotionEffect");
    }

    private ConfigurationSerialization() {
    }

    /** The class needs a {@code public static deserialize(Map<String, Object>)}. */
    public static void registerClass(Class<? extends ConfigurationSerializable> type, String alias) {
        BY_ALIAS.put(alias, type);
    }

    /** The alias written under "=="; the class name for a class never registered. */
    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : BY_ALIAS.entrySet()) {
            if (entry.getValue() == type) return entry.getKey();
        }
        return type.getName();
    }

    /**
     * Builds the object that a map names under "==".
     *
     * @throws IllegalArgumentException for an unknown type, or as thrown by its deserialize
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> map) {
        Class<? extends ConfigurationSerializable> type = BY_ALIAS.get(String.valueOf(map.get(SERIALIZED_TYPE_KEY)));
        if (type == null) throw new IllegalArgumentException("Unknown type " + map.get(SERIALIZED_TYPE_KEY));
        try {
            return type.cast(type.getMethod("deserialize", Map.class).invoke(null, map));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause) throw cause;
            throw new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
