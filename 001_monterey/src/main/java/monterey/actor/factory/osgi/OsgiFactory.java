package monterey.actor.factory.osgi;

import monterey.actor.factory.ActorFactory;

import org.osgi.framework.BundleContext;

/**
 * Extension of {@link ActorFactory} for OSGi-related factories, 
 * which can {@link #setBundleContext(BundleContext) inject} a {@link BundleContext}.
 */
public interface OsgiFactory extends ActorFactory {

    void setBundleContext(BundleContext context);

}
