package dev.zalvifen;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Knows whether a player is already playing in another minigame plugin. The other plugins
 * are read by reflection, so none of them is needed to compile or run.
 */
final class OtrosMinijuegos {
    private OtrosMinijuegos() {}

    /**
     * Busy if either plugin reports the player in one of its arenas.
     */
    static boolean busy(Player player) {
        return inMobArena(player) || inTntRun(player);
    }

    private static boolean inMobArena(Player player) {
        Plugin mobArena = Bukkit.getPluginManager().getPlugin("MobArena");
        // A plugin that is absent or disabled cannot have the player playing.
        if (mobArena == null || !mobArena.isEnabled()) {
            return false;
        }
        try {
            // The player is playing there when MobArena has an arena with them.
            Class<?> arenaMaster = Class.forName(
                    "com.garbagemule.MobArena.framework.ArenaMaster",
                    false,
                    mobArena.getClass().getClassLoader());
            Object masterArena = mobArena.getClass().getMethod("getArenaMaster").invoke(mobArena);
            return masterArena != null
                    && arenaMaster.getMethod("getArenaWithPlayer", Player.class)
                            .invoke(masterArena, player) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return false;
        }
    }

    private static boolean inTntRun(Player player) {
        // Reads the arena manager field of TNTRun_reloaded and asks its getPlayerArena(String).
        Plugin tntRun = Bukkit.getPluginManager().getPlugin("TNTRun_reloaded");
        if (tntRun == null || !tntRun.isEnabled()) {
            return false;
        }
        try {
            // The public field is read directly; if it is null, the exception is caught below and
            // the player counts as not playing.
            Object manager = tntRun.getClass().getField("amanager").get(tntRun);
            return manager.getClass().getMethod("getPlayerArena", String.class)
                    .invoke(manager, player.getName()) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return false;
        }
    }
}
