// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
