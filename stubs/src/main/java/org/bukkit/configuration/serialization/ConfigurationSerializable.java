// Stand-in for Paper's API, written from ZalviFen's calls: an object that YAML stores as a map.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    /** The fields to store; the type key is added by the configuration that writes them. */
    Map<String, Object> serialize();
}
