// Stand-in for Paper's API, written from ZalviFen's calls: particle kinds (the stand-in draws none).
package org.bukkit;

public enum Particle { SWEEP_ATTACK, PORTAL, SNOWFLAKE }
