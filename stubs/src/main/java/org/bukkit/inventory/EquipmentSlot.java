// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
