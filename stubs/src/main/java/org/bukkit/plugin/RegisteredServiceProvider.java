// Stand-in for Paper's API, written from ZalviFen's calls: a service some plugin provides.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin) {
}
