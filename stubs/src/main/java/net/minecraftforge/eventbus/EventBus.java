// Stand-in for Forge's event bus: calls @SubscribeEvent methods and addListener lambdas by event type and
// priority, honouring cancellation, for running the mod without the game.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();
    private long order;
    // When set, a listener's exception goes here and the other listeners still run; otherwise it is rethrown.
    private volatile BiConsumer<Event, Throwable> exceptionHandler;

    public EventBus(String name) {
        this.name = name;
    }

    /**
     * Unlike Forge, whose bus passes a listener's exception to its handler and then rethrows it, a
     * handler set here absorbs the exception and the post goes on to the next listener.
     */
    public void setExceptionHandler(BiConsumer<Event, Throwable> handler) {
        exceptionHandler = handler;
    }

    /**
     * One listener. type is null for a lambda whose event type is not known yet: it is then learned by
     * calling it, since the lambda's own cast fails before its body runs when the event does not fit.
     */
    private final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final long seq;
        final Method method;
        final Object instance;
        final Consumer<Event> consumer;
        volatile Class<?> type;
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type,
                 Method method, Object instance, Consumer<Event> consumer) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.method = method;
            this.instance = instance;
            this.consumer = consumer;
            synchronized (EventBus.this) {
                this.seq = order++;
            }
        }

        boolean mayAccept(Class<?> eventClass) {
            Class<?> t = type;
            return t != null ? t.isAssignableFrom(eventClass) : !rejected.contains(eventClass);
        }
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                m.setAccessible(true);
                add(new Listener(sub.priority(), sub.receiveCanceled(), params[0], m, statics ? null : target, null));
                found++;
            }
            if (statics) break;
        }
        if (found == 0)
            throw new IllegalArgumentException(cls.getName() + " has no @SubscribeEvent methods"
                    + (statics ? " that are static" : " that are not static"));
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        // Forge works out a lambda's event type when the lambda is added; here a lambda whose type
        // declaredType cannot find is kept with a null type and sorted out at post time by
        // tryUntyped.
        addConsumer(priority, receiveCancelled, declaredType(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        addConsumer(priority, receiveCancelled, eventType, consumer);
    }

    @SuppressWarnings("unchecked")
    private void addConsumer(EventPriority priority, boolean receiveCancelled, Class<?> type, Consumer<?> consumer) {
        add(new Listener(priority, receiveCancelled, type, null, null, (Consumer<Event>) consumer));
    }

    // A named class implementing Consumer<X> tells X through its non-bridge accept; lambdas tell nothing.
    private static Class<?> declaredType(Consumer<?> consumer) {
        Class<?> c = consumer.getClass();
        if (c.isSynthetic() || c.isHidden()) return null;
        for (Method m : c.getMethods()) {
            if (m.getName().equals("accept") && !m.isBridge() && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                return m.getParameterTypes()[0];
        }
        return null;
    }

    private void add(Listener listener) {
        listeners.add(listener);
        byType.clear();
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        return byType.computeIfAbsent(eventClass, k -> {
            List<Listener> list = new ArrayList<>();
            for (Listener l : listeners) if (l.mayAccept(k)) list.add(l);
            list.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.seq));
            return list;
        });
    }

    @Override
    public boolean post(Event event) {
        Class<?> eventClass = event.getClass();
        for (Listener l : listenersFor(eventClass)) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            try {
                if (l.method != null) {
                    l.method.invoke(l.instance, event);
                } else if (l.type != null) {
                    l.consumer.accept(event);
                } else if (!tryUntyped(l, event)) {
                    // After a rejection, the cached list for this event class is dropped, so the
                    // next post rebuilds it without that lambda; Forge never calls a listener with
                    // an event it does not fit.
                    byType.remove(eventClass);
                }
            } catch (InvocationTargetException e) {
                fail(event, e.getCause());
            } catch (IllegalAccessException e) {
                fail(event, e);
            } catch (RuntimeException | Error e) {
                fail(event, e);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    // Calls a lambda of unknown type; a cast failure raised before its body ran means the event does not fit.
    private boolean tryUntyped(Listener l, Event event) {
        try {
            l.consumer.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            int i = 0;
            while (i < trace.length && trace[i].getClassName().contains("$$Lambda")) i++;
            if (i < trace.length && trace[i].getClassName().equals(EventBus.class.getName())
                    && trace[i].getMethodName().equals("tryUntyped")) {
                l.rejected.add(event.getClass());
                return false;
            }
            throw e;
        }
        return true;
    }

    private void fail(Event event, Throwable error) {
        BiConsumer<Event, Throwable> handler = exceptionHandler;
        if (handler != null) {
            handler.accept(event, error);
            return;
        }
        if (error instanceof RuntimeException r) throw r;
        if (error instanceof Error r) throw r;
        throw new RuntimeException(error);
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
