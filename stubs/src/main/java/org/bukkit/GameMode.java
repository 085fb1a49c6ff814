// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
