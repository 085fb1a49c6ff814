// Stand-in for Paper's API, written from ZalviFen's calls: a dropped item stack.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;
    private int pickupDelay;

    public Item(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int ticks) { pickupDelay = ticks; }

    /** Dropped items never despawn on the stand-in. */
    public void setUnlimitedLifetime(boolean unlimited) {
    }

    /** One tick of the pickup delay passes. */
    public void tickDelay() {
        if (pickupDelay > 0) pickupDelay--;
    }
}
