/*
 * Turns Configuration Admin properties into a running Venue. updated() keeps only the monterey
 * keys, reads the scalar settings and derives the actor factory strategy map and the JMS admin
 * properties from prefixed keys. Once every required value is present and no venue exists, it
 * builds the venue and proto-starts it. The builder receives an ActorFactoryRegistry of factories
 * instantiated by class name, plus a JmsAdmin fetched from the OSGi registry by broker type and
 * migration mode. shutdown() stops the venue and clears the field, which is the only path by which
 * a later update can create another.
 */
package monterey.venue.osgi;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import monterey.actor.factory.ActorFactory;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.osgi.OsgiFactory;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueInboundControl;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class VenueService implements ManagedService {
    /** Venue Service logger */
    private static final Logger LOG = new LoggerFactory().getLogger(Activator.VENUE_SERVICE_PID);

    // Venue-specific property keys
    public static final String MONTEREY = "monterey";
    public static final String VENUE_ID = "venue-id";
    public static final String VENUE_TYPE = "venue-type";
    public static final String VENUE_NAME = "venue-name";
    public static final String ACTOR_FACTORY = "actor-factory";
    public static final String BROKER_TYPE = "broker-type";
    public static final String ACTOR_MIGRATION_MODE = "actor-migration-mode";
    public static final String JMS_ADMIN = "jms-admin";

    /**
     * Full configuration keys, for example VENUE_ID_PROPERTY is monterey.venue-id.
     */
    public static final String VENUE_ID_PROPERTY = String.format("%s.%s", MONTEREY, VENUE_ID);
    public static final String VENUE_TYPE_PROPERTY = String.format("%s.%s", MONTEREY, VENUE_TYPE);
    public static final String VENUE_NAME_PROPERTY = String.format("%s.%s", MONTEREY, VENUE_NAME);
    public static final String BROKER_TYPE_PROPERTY = String.format("%s.%s", MONTEREY, BROKER_TYPE);
    public static final String ACTOR_MIGRATION_MODE_PROPERTY = String.format("%s.%s", MONTEREY, ACTOR_MIGRATION_MODE);

    // Venue property key patterns
    public static final String NUMBERED_PROPERTY_PATTERN = "%s.%s\\.[0-9]+";
    /**
     * Expands to a regex such as monterey.actor-factory\\.[a-zA-Z0-9]+; updated() applies these
     * with containsPattern, so a match anywhere in a key is enough, and keys with further dotted
     * segments after the strategy name also match.
     */
    public static final String NAMED_PROPERTY_PATTERN = "%s.%s\\.[a-zA-Z0-9]+";
    public static final String MONTEREY_PATTERN = String.format("%s\\..*", MONTEREY);
    public static final String ACTOR_FACTORY_PATTERN = String.format(NAMED_PROPERTY_PATTERN, MONTEREY, ACTOR_FACTORY);
    /**
     * Unlike the actor factory pattern, the suffix may itself contain dots, so nested JMS settings
     * such as monterey.jms-admin.a.b are kept.
     */
    public static final String JMS_ADMIN_PATTERN = String.format("%s\\.%s\\.[A-Za-z0-9.]+", MONTEREY, JMS_ADMIN);

    // Supported Venue Types
    public static final String BROOKLYN_VENUE = "brooklyn";
    public static final String STANDALONE_VENUE = "standalone";

    private final BundleContext context;
    private String venueId;
    private String venueName;
    private String venueType;
    private String brokerType;
    private ActorMigrationMode actorMigrationMode;
    /**
     * Strategy name to factory class name, built in updated(); stays empty until a configuration
     * with actor factory keys arrives.
     */
    private Map<String, String> actorFactoryStrategies = Collections.emptyMap();
    private Map<String, String> jmsAdminProperties = Collections.emptyMap();
    /**
     * Only the monterey subset of the last non-null configuration.
     */
    private Map<String, String> configuration = new HashMap<String, String>();

    private Venue venue;

    public VenueService(BundleContext context) {
        this.context = context;
    }

    /**
     * Usable only once updated() has created the venue; the field is null before that and after
     * shutdown().
     */
    public VenueInboundControl getInboundControl() {
        return venue.getInboundControl();
    }

    public Venue getVenue() {
        return venue;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getVenueName() {
        return venueName;
    }

    public ActorMigrationMode getActorMigrationMode() {
        return actorMigrationMode;
    }

    public String getVenueType() {
        return venueType;
    }

    public String getBrokerType() {
        return brokerType;
    }

    public Map<String, String> getActorFactoryStrategies() {
        return actorFactoryStrategies;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    /**
     * Called by Configuration Admin with the properties for the service PID, or with null when
     * none exist, in which case all state is left as it was. Each call re-reads every setting, but
     * while a venue exists no new one is built, so later changes only update the fields and log a
     * warning.
     */
    public void updated(Dictionary properties) throws ConfigurationException {
        try {
            if (properties == null) {
                LOG.info("Venue service configuration not set");
                return;
            }
            final Map<String, String> propertyMap = dictionaryToMap(properties);
            // containsPattern finds monterey. anywhere in a key, so framework properties such as
            // service.pid are dropped.
            this.configuration = Maps.filterKeys(propertyMap, Predicates.containsPattern(MONTEREY_PATTERN));
            LOG.info("Venue service configuration updated: %s", Joiner.on("; ").withKeyValueSeparator("=").join(this.configuration));

            // A missing key sets its field to null, clearing the value from any earlier update.
            this.venueId = this.configuration.get(VENUE_ID_PROPERTY);
            LOG.info("Set venue id: %s", venueId);
            this.venueType = this.configuration.get(VENUE_TYPE_PROPERTY);
            LOG.info("Set venue type: %s", venueType);
            this.venueName = this.configuration.get(VENUE_NAME_PROPERTY);
            LOG.info("Set venue name: %s", venueName);
            this.brokerType = this.configuration.get(BROKER_TYPE_PROPERTY);
            LOG.info("Set broker type: %s", brokerType);

            String actorMigrationModeStr = this.configuration.get(ACTOR_MIGRATION_MODE_PROPERTY);
            // An absent mode keeps the previous value; an unknown name makes valueOf throw
            // IllegalArgumentException, which the outer catch logs and rethrows.
            if (actorMigrationModeStr != null) {
                this.actorMigrationMode = ActorMigrationMode.valueOf(actorMigrationModeStr);
                LOG.info("Set actor-migration-mode: %s", actorMigrationMode);
            }

            final Map<String, String> rawActorFactoryStrategies = Maps.filterKeys(configuration, Predicates.containsPattern(ACTOR_FACTORY_PATTERN));
            final ImmutableMap.Builder<String, String> actorFactoryStrategiesBuilder = ImmutableMap.builder();
            for (final Map.Entry<String, String> entry : rawActorFactoryStrategies.entrySet()) {
                final String strategyKey = entry.getKey();
                // Drops the first two dot segments and joins the rest with dashes:
                // monterey.actor-factory.pojo gives pojo, and monterey.actor-factory.a.b gives
                // a-b. Two keys reducing to the same name make build() throw on the duplicate key.
                final String strategy = Joiner.on("-").join(Iterables.skip(Splitter.on(".").split(strategyKey), 2));
                actorFactoryStrategiesBuilder.put(strategy, entry.getValue());
            }
            this.actorFactoryStrategies = actorFactoryStrategiesBuilder.build();
            LOG.info("Set actor factory strategies: %s", this.actorFactoryStrategies);

            // Read JMS-specific configuration
            Map<String, String> rawJmsAdminProperties = Maps.filterKeys(configuration, Predicates.containsPattern(JMS_ADMIN_PATTERN));
            final ImmutableMap.Builder<String, String> jmsAdminPropertiesBuilder = ImmutableMap.builder();
            for (final Map.Entry<String, String> entry : rawJmsAdminProperties.entrySet()) {
                final String key = entry.getKey();
                // Same stripping but rejoined with dots, so monterey.jms-admin.a.b becomes the
                // property a.b handed to the JMS admin.
                final String property = Joiner.on(".").join(Iterables.skip(Splitter.on(".").split(key), 2));
                jmsAdminPropertiesBuilder.put(property, entry.getValue());
            }
            this.jmsAdminProperties = jmsAdminPropertiesBuilder.build();
            LOG.info("Set jms admin properties: %s", jmsAdminProperties);

            // Create the Venue (only once!)
            if (venueId != null
                    && venueType != null
                    && brokerType != null
                    && actorMigrationMode != null
                    && !actorFactoryStrategies.isEmpty()) {
                if (venue == null) {
                    LOG.info("Venue %s (Type %s) creating...", venueId, venueType);
                    ActorFactoryRegistry registry = newActorFactoryRegistry(actorFactoryStrategies);
                    // Factories are instantiated before the JMS admin lookup, so a bad factory
                    // class fails first.
                    JmsAdmin admin = newJmsAdmin(brokerType, actorMigrationMode);
                    venue = Venue.builder(venueId)
                            .actorFactoryRegistry(registry)
                            .displayName(Strings.nullToEmpty(venueName))
                            .jmsAdmin(admin, jmsAdminProperties)
                            .build();
                    LOG.info("Venue service proto-starting");
                    venue.protoStart();
                } else {
                    LOG.warn("Venue %s (Type %s) already exists; cannot update", venueId, venueType);
                }
            } else if (venue != null) {
                LOG.warn("Venue %s already exists; cannot update", venue.getId());
            }
        } catch (Throwable t) {
            LOG.warn(t, "Error starting venue %s (rethrowing)", venueId);
            throw Throwables.propagate(t);
        }
    }

    /**
     * Copies the Dictionary into a HashMap so Guava map views can be used. Keys and values are
     * cast to String, so a non-String entry throws ClassCastException, which updated() logs and
     * rethrows.
     */
    private Map<String, String> dictionaryToMap(Dictionary properties) {
        Map<String, String> result = new HashMap<String, String>();
        Enumeration keys = properties.keys();
        while(keys.hasMoreElements()) {
            final String k = (String) keys.nextElement();
            final String v = (String) properties.get(k);
            result.put(k, v);
        }
        return result;
    }

    /**
     * Looks up a JmsAdmin registered with matching broker-type and actor-migration-mode service
     * properties; for broker type X and mode Y the filter is
     * (&(broker-type=X)(actor-migration-mode=Y)). Exactly one match is required: none or several
     * gives an IllegalArgumentException.
     */
    private JmsAdmin newJmsAdmin(String brokerType, ActorMigrationMode actorMigrationMode) {
        try {
            final ServiceReference[] services = context.getAllServiceReferences(
                    JmsAdmin.class.getName(),
                    String.format("(&(%s=%s)(%s=%s))", BROKER_TYPE, brokerType, ACTOR_MIGRATION_MODE,
                            actorMigrationMode.name()));
            if (services == null || services.length != 1) {
                IllegalArgumentException tothrow = new IllegalArgumentException(String
                        .format("Broker type '%s' for mode %s not registered", brokerType, actorMigrationMode));
                LOG.warn(tothrow, "Error creating JMS Admin for %s; throwing...", venueId);
                throw tothrow;
            }
            // getService returns null if that service was unregistered after the lookup.
            return (JmsAdmin) context.getService(services[0]);
        } catch (InvalidSyntaxException ise) {
            LOG.warn(ise, "Error creating JMS Admin for %s; rethrowing...", venueId);
            throw Throwables.propagate(ise);
        }
    }

    /**
     * Instantiates each factory class by name through its public no-argument constructor and
     * registers it under its strategy name; any failure aborts the whole registry by rethrowing.
     */
    private ActorFactoryRegistry newActorFactoryRegistry(final Map<String, String> strategies) {
        final ActorFactoryRegistry registry = new ActorFactoryRegistry();
        for (final Map.Entry<String, String> entry : strategies.entrySet()) {
            final String strategyName = entry.getKey();
            final String factoryClassName = entry.getValue();
            if (!registry.containsFactory(strategyName)) {
                LOG.info("Registering actor factory %s (%s)", strategyName, factoryClassName);
                try {
                    // Resolved with the class loader of this class, so the factory class must be
                    // visible to this bundle.
                    final Class<?> factoryClass = Class.forName(factoryClassName);
                    final ActorFactory factory = (ActorFactory) factoryClass.newInstance();
                    // OSGi-aware factories receive the bundle context before they are registered.
                    if (factory instanceof OsgiFactory) {
                        ((OsgiFactory) factory).setBundleContext(this.context);
                    }
                    registry.addFactory(strategyName, factory);
                } catch (Exception e) {
                    LOG.warn(e, "Error registering actor factory %s (%s); rethrowing...", strategyName, factoryClassName);
                    throw Throwables.propagate(e);
                }
            } else {
                // Skips names already in the registry, keeping the first factory.
                LOG.warn("Actor factory for strategy %s already exists", strategyName);
            }
        }
        return registry;
    }

    /**
     * Only logs; the venue is created later, in updated().
     */
    public void start() {
        LOG.info("Venue service created");
    }

    public void shutdown() {
        LOG.info("Venue service shutting down");
        // Clearing the field lets a later updated() build a new venue.
        if (venue != null) {
            // Each shutdown transition gets a freshly generated id.
            venue.shutdown(new TransitionId(IdGenerator.makeRandomId(8)));
            venue = null;
        }
    }
}
