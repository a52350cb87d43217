package monterey.actor.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actor factories of a venue, by strategy name.
 */
public class ActorFactoryRegistry {

    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    public void addFactory(String strategy, ActorFactory factory) {
        factories.put(strategy, factory);
    }

    public boolean containsFactory(String strategy) {
        return factories.containsKey(strategy);
    }

    /**
     * Returns the factory of the strategy, or null when there is none.
     */
    public ActorFactory getFactory(String strategy) {
        return strategy == null ? null : factories.get(strategy);
    }

    /**
     * Returns the strategy whose factory is of the given class, or null when there is none.
     */
    public String getStrategy(String factoryClass) {
        for (Map.Entry<String, ActorFactory> entry : factories.entrySet()) {
            if (entry.getValue().getClass().getName().equals(factoryClass)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
