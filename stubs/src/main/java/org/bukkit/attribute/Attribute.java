// Stand-in for Paper's API, written from ZalviFen's calls: the player attributes the plugin reads and changes.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.1), JUMP_STRENGTH(0.42);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double defaultValue() { return defaultValue; }
}
