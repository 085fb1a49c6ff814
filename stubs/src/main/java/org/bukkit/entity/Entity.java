// Stand-in for Paper's API, written from ZalviFen's calls: something with a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public abstract class Entity {
    private final UUID uuid;
    protected Location location;
    private Vector velocity;
    private boolean valid = true;

    protected Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity once, on the next tick. */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /** The velocity still to be applied, taken once by the server's tick. */
    public Vector takeVelocity() {
        Vector pending = velocity;
        velocity = null;
        return pending;
    }

    public void remove() { valid = false; }
    public boolean isValid() { return valid; }

    // Names and glowing are not drawn: a renderer is not rebuilt.
    public void customName(Component name) {
    }

    public void setCustomNameVisible(boolean visible) {
    }

    public void setGlowing(boolean glowing) {
    }
}
