// Stand-in for Paper's API, written from ZalviFen's calls: a shot entity; none is shot on the stand-in.
package org.bukkit.entity;

public interface Projectile {
    Entity getShooter();
}
