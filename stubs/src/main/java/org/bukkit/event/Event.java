// Stand-in for Paper's API, written from ZalviFen's calls: something that happened, handed to the listeners; the cancellable ones implement Cancellable.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
