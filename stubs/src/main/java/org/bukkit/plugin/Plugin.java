// Stand-in for Paper's API, written from ZalviFen's calls: a plugin the server runs.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();
}
