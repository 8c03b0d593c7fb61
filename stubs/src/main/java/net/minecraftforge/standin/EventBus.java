// Stand-in for the game (Minecraft 1.20.1 / Forge 47): the event bus behind IEventBus.
package net.minecraftforge.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A plain event bus: listeners by event type, run in priority order, then in the order added. */
public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, Object owner,
                            Consumer<Event> action, long order) {
        boolean accepts(Event event) {
            return type.isInstance(event) && (generic == null || !(event instanceof GenericEvent<?> g) || generic.equals(g.getGenericType()));
        }
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    /** Listeners by event class, sorted; rebuilt after any change. */
    private final Map<Class<?>, List<Listener>> byClass = new HashMap<>();
    private long added;

    public EventBus(String name) { this.name = name; }

    @Override
    public String toString() { return "EventBus[" + name + "]"; }

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : methods(cls)) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // A @SubscribeEvent method whose static-ness does not fit the call is skipped silently
            // here. Forge's bus throws IllegalArgumentException for it instead: a static method
            // when an instance is registered, or an instance method when a class is registered.
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(m.getParameterTypes()[0], genericOf(m.getGenericParameterTypes()[0]), sub.priority(), sub.receiveCanceled(), target,
                    event -> invoke(m, receiver, event));
        }
    }

    /** The type argument a listener of a GenericEvent names (AttachCapabilitiesEvent<Entity> -> Entity), else null. */
    private static Type genericOf(Type param) {
        if (!(param instanceof ParameterizedType pt)) return null;
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType inner) return inner.getRawType();
        return arg instanceof Class<?> ? arg : null;
    }

    private static List<Method> methods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (!m.isBridge() && !m.isSynthetic() && seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) out.add(m);
        return out;
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner() == target);
        byClass.clear();
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("cannot read the event type of listener " + consumer);
        addListener(priority, receiveCanceled, (Class<T>) type, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                                           Consumer<T> consumer) {
        add(eventType, null, priority, receiveCanceled, consumer, e -> ((Consumer<Event>) consumer).accept(e));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClass, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !GenericEvent.class.isAssignableFrom(type))
            throw new IllegalArgumentException("cannot read the event type of listener " + consumer);
        add(type, genericClass, EventPriority.NORMAL, false, consumer, e -> ((Consumer<Event>) (Consumer<?>) consumer).accept(e));
    }

    private void add(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, Object owner, Consumer<Event> action) {
        listeners.add(new Listener(type, generic, priority, receiveCanceled, owner, action, added++));
        byClass.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching;
        synchronized (this) {
            matching = byClass.computeIfAbsent(event.getClass(), c -> {
                List<Listener> out = new ArrayList<>();
                for (Listener l : listeners) if (l.type().isAssignableFrom(c)) out.add(l);
                // Listeners run in priority order, but the event's phase is never set here. Forge
                // sets it to each priority before running that priority's listeners.
                out.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
                return List.copyOf(out);
            });
        }
        for (Listener l : matching) {
            if (!l.accepts(event) || event.isCanceled() && !l.receiveCanceled()) continue;
            l.action().accept(event);
        }
        return event.isCanceled();
    }

    /** How many listeners are registered (tests and the loader's log read it). */
    public synchronized int size() { return listeners.size(); }
}
