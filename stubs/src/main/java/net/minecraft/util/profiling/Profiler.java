// Stand-in for Minecraft's net.minecraft.util.profiling.Profiler: only what this project uses (see README).
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

/** The thread's profiler. The plain one keeps the stack of open section names and times nothing. */
public final class Profiler {
    private Profiler() {}

    private static final ThreadLocal<ProfilerFiller> CURRENT = ThreadLocal.withInitial(SectionStack::new);

    public static ProfilerFiller get() { return CURRENT.get(); }

    /** Open sections, innermost last. */
    public static final class SectionStack implements ProfilerFiller {
        private final Deque<String> open = new ArrayDeque<>();

        @Override
        public void push(String name) { open.addLast(name); }

        @Override
        public void pop() {
            if (open.isEmpty()) throw new IllegalStateException("pop() without push()");
            open.removeLast();
        }
    }
}
