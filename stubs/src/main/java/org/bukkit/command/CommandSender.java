// Stand-in for Paper's API, written from ZalviFen's calls: who runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String node);
}
