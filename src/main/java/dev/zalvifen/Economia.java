package dev.zalvifen;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Puente a la economía registrada en Vault, para dar dinero como premio.
 */
final class Economia {

    private final Economy economy;

    private Economia(Economy economy) {
        this.economy = economy;
    }

    /** El puente, o {@code null} si no hay economía instalada. */
    static Economia hook() {
        // Null when no plugin has registered an economy with Vault.
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (provider == null) {
            return null;
        }
        return new Economia(provider.getProvider());
    }

    /** Reparte la cantidad. Devuelve si la entregó de verdad. */
    boolean give(OfflinePlayer player, double amount) {
        // Rejects zero, negative and NaN amounts without calling the economy.
        if (!(amount > 0)) {
            return false;
        }
        // false when the economy provider refuses the deposit.
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** La cantidad con el formato de moneda del servidor, para anunciarla. */
    String format(double amount) {
        return economy.format(amount);
    }
}
