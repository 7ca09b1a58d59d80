/*
 * Stand-in for the publisher's router. Services are registered by path, looked up by path or by
 * type, and inject runs the generated <Class>$$Router$$Autowired for a target.
 */
package com.base.router.launcher;

import com.base.router.facade.template.ISyringe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Router {
    private static final Router INSTANCE = new Router();
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    public static Router getInstance() {
        return INSTANCE;
    }

    /** Serves the given object at path; null removes it. */
    public void register(String path, Object service) {
        if (service == null) {
            services.remove(path);
        } else {
            services.put(path, service);
        }
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    public <T> T navigation(Class<T> type) {
        for (Object service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public void inject(Object target) {
        try {
            Class<?> syringe = Class.forName(target.getClass().getName() + "$$Router$$Autowired");
            ((ISyringe) syringe.getConstructor().newInstance()).inject(target);
        } catch (ClassNotFoundException e) {
            // nothing is injected into a class without generated fields
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public class Postcard {
        private final String path;

        Postcard(String path) {
            this.path = path;
        }

        public Object navigation() {
            return services.get(path);
        }
    }
}
