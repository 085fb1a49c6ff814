// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
