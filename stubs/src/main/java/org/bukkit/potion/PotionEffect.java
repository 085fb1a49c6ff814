// Stand-in for Paper's API, written from ZalviFen's calls: an effect with its remaining time.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
            boolean particles, boolean icon) {
        // No null check on type here; Paper's constructor rejects a null type.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }

    /** The same effect with the given ticks left. */
    public PotionEffect withDuration(int ticks) {
        return new PotionEffect(type, ticks, amplifier, ambient, particles, icon);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("effect", type.getName());
        map.put("duration", duration);
        map.put("amplifier", amplifier);
        map.put("ambient", ambient);
        map.put("has-particles", particles);
        map.put("has-icon", icon);
        return map;
    }

    public static PotionEffect deserialize(Map<String, Object> map) {
        PotionEffectType type = PotionEffectType.getByName(String.valueOf(map.get("effect")));
        if (type == null) throw new IllegalArgumentException("unknown effect " + map.get("effect"));
        // A missing duration or amplifier throws NullPointerException here, where Paper throws
        // IllegalArgumentException.
        return new PotionEffect(type, ((Number) map.get("duration")).intValue(),
                ((Number) map.get("amplifier")).intValue(), Boolean.TRUE.equals(map.get("ambient")),
                !Boolean.FALSE.equals(map.get("has-particles")), !Boolean.FALSE.equals(map.get("has-icon")));
    }

    @Override
    public String toString() {
        // This format, with amplifier plus one, is the stub's own; Paper's toString differs.
        return type.getName() + " " + (amplifier + 1) + " (" + duration + " ticks)";
    }
}
