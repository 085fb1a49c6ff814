// Stand-in for Paper's API, written from ZalviFen's calls: the kinds of potion effect.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    /** The type named "speed" or "minecraft:speed", or null. */
    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toLowerCase(java.util.Locale.ROOT).replace("minecraft:", ""));
    }

    @Override
    public String toString() { return name; }
}
