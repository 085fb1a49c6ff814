// Stand-in for Paper's API, written from ZalviFen's calls: a section of a configuration, in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/**
 * Keys in insertion order, each with a value (a nested section for a map) and its comments. Paths
 * are dotted: "rondas.memoria.probabilidad".
 *
 * <p>A comment list holds one entry per line above the key: the text after "# ", or null for a
 * blank line. The inline comment is the text after "# " at the end of the key's line.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();

    protected ConfigurationSection() {
    }

    /** The keys in order; with {@code deep}, the dotted paths inside nested sections as well. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(inner -> keys.add(key + "." + inner));
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        ConfigurationSection holder = holder(path, false);
        return holder != null && holder.values.containsKey(last(path));
    }

    /** The value as stored: a section, a list, a scalar, or a map still naming its type with "==". */
    public Object get(String path) {
        ConfigurationSection holder = holder(path, false);
        return holder == null ? null : holder.values.get(last(path));
    }

    /**
     * Null removes the key and its comments; a map becomes a section (unless it names a type with
     * "=="); a list is copied. Missing sections on the way are created.
     */
    public void set(String path, Object value) {
        String key = last(path);
        if (value == null) {
            ConfigurationSection holder = holder(path, false);
            if (holder != null) {
                holder.values.remove(key);
                holder.comments.remove(key);
                holder.inlineComments.remove(key);
            }
            return;
        }
        if (value instanceof Map<?, ?> map && !map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((k, v) -> section.set(String.valueOf(k), v));
            value = section;
        } else if (value instanceof List<?> list) {
            value = new ArrayList<>(list);
        }
        holder(path, true).values.put(key, value);
    }

    /** A new empty section at the path, replacing what was there (its comments stay). */
    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        holder(path, true).values.put(last(path), section);
        return section;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** A number or a boolean gives its text; a list or a section gives the default. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? String.valueOf(value) : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /** Every element as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null) strings.add(String.valueOf(element));
            }
        }
        return strings;
    }

    /** The list with its stored maps turned back into objects (a PotionEffect, say). */
    public List<?> getList(String path, List<?> def) {
        if (!(get(path) instanceof List<?> list)) return def;
        List<Object> objects = new ArrayList<>();
        for (Object element : list) objects.add(deserialize(element));
        return objects;
    }

    /**
     * The location stored at the path, or null.
     *
     * @throws IllegalArgumentException when the stored location cannot be read (an unknown world)
     */
    public Location getLocation(String path) {
        return deserialize(get(path)) instanceof Location location ? location : null;
    }

    public List<String> getComments(String path) {
        ConfigurationSection holder = holder(path, false);
        return new ArrayList<>(holder == null ? List.of() : holder.comments.getOrDefault(last(path), List.of()));
    }

    public void setComments(String path, List<String> lines) {
        ConfigurationSection holder = holder(path, false);
        if (holder != null) holder.comments.put(last(path), new ArrayList<>(lines));
    }

    public List<String> getInlineComments(String path) {
        ConfigurationSection holder = holder(path, false);
        return new ArrayList<>(holder == null ? List.of() : holder.inlineComments.getOrDefault(last(path), List.of()));
    }

    public void setInlineComments(String path, List<String> lines) {
        ConfigurationSection holder = holder(path, false);
        if (holder != null) holder.inlineComments.put(last(path), new ArrayList<>(lines));
    }

    /** The section that holds the path's last key, or null when one on the way is missing. */
    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; start = dot + 1, dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            if (!(section.values.get(key) instanceof ConfigurationSection child)) {
                if (!create) return null;
                // A plain value on the way is replaced by a section, as set does for the last key.
                section = section.createSection(key);
                continue;
            }
            section = child;
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** A map naming its type with "==" becomes that object; anything else is returned as it is. */
    @SuppressWarnings("unchecked")
    private static Object deserialize(Object value) {
        if (value instanceof Map<?, ?> map && map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
            return ConfigurationSerialization.deserializeObject((Map<String, ?>) map);
        }
        return value;
    }
}
