// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: only what this project uses (see README).
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A list of listeners of type T. {@link #invoker()} is one T that calls every listener
 * registered so far, in registration order; that is how the host fires the event.
 */
public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /**
     * @param combiner builds the invoker from the listeners; the iterable it gets walks a copy of
     *                 the current listeners each time it is iterated.
     */
    public Event(Function<Iterable<T>, T> combiner) {
        Iterable<T> current = () -> List.copyOf(listeners).iterator();
        this.invoker = combiner.apply(current);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Phases are not ordered in the stand-in: the listener is added after the others. */
    public void register(Identifier phase, T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** The listeners registered so far, in order. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    /** Drops every listener (for a host that starts over). */
    public void clearListeners() {
        listeners.clear();
    }
}
