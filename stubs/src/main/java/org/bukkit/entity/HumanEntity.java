// Stand-in for Paper's API, written from ZalviFen's calls: what inventory and hunger events hand over.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {
    PlayerInventory getInventory();

    void setFoodLevel(int level);

    int getFoodLevel();
}
