// Stand-in for Paper's API, written from ZalviFen's calls: an attribute's base value and its modifiers.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * Adds modifiers onto a base fixed at the attribute's default; unlike Paper, getValue never clamps
 * to the attribute's range, and a repeated key replaces instead of throwing.
 */
public final class AttributeInstance {
    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.base = attribute.defaultValue();
    }

    /** Base plus the added numbers, times the scalars, times each (1 + amount). */
    public double getValue() {
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
        }
        double scaled = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scaled += value * m.getAmount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) scaled *= 1 + m.getAmount();
        }
        return scaled;
    }

    public AttributeModifier getModifier(NamespacedKey key) {
        return modifiers.get(key);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.getKey(), modifier);
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }
}
