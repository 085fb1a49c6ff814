// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR, PLAYER_LIST, BELOW_NAME }
