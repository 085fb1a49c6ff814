// Stand-in for Paper's API, written from ZalviFen's calls.
package org.bukkit.event;

public interface Listener {
}
