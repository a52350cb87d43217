/*
 * Holds a venue's actors in a map from actor ref to controller, and exposes them through its own
 * JMX interface and through an inner inbound-control view that reads the same map. A Builder
 * collects the factory registry, display name and JMS admin. protoStart configures and starts the
 * admin and then registers the venue MBean; shutdown undoes both after terminating the actors.
 * Creating an actor resolves its factory by strategy, registers an actor MBean, stores the
 * controller and only then sets up JMS subscriptions, and it rolls all of that back through
 * removeActor when subscriptions fail.
 */
package monterey.venue;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorState;
import monterey.actor.factory.ActorFactory;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorControllerMBean;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueControllerMBean;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;

/**
 * A venue: hosts the actors that its factories make, talks JMS through its {@link JmsAdmin},
 * and is managed over JMX.
 */
public class Venue implements VenueControllerMBean {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /**
     * The defaults are an empty registry, an empty display name and no admin properties. The admin
     * stays null unless jmsAdmin is called, and protoStart and shutdown both call into it, so it
     * has to be set before either runs.
     */
    public static class Builder {
        private final String id;
        private ActorFactoryRegistry registry = new ActorFactoryRegistry();
        private String displayName = "";
        private JmsAdmin admin;
        private Map<String, String> adminProperties = Collections.emptyMap();

        Builder(String id) {
            this.id = id;
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry registry) {
            this.registry = registry;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder jmsAdmin(JmsAdmin admin, Map<String, String> properties) {
            this.admin = admin;
            this.adminProperties = properties;
            return this;
        }

        public Venue build() {
            return new Venue(this);
        }
    }

    private final VenueId id;
    private final String displayName;
    private final ActorFactoryRegistry registry;
    private final JmsAdmin admin;
    private final Map<String, String> adminProperties;
    private final Map<ActorRef, ActorController> actors = new ConcurrentHashMap<ActorRef, ActorController>();
    /**
     * Volatile, so isStarted sees what protoStart or shutdown wrote on another thread; it also
     * keeps shutdown from unregistering a venue MBean that was never registered.
     */
    private volatile boolean started;

    /**
     * Each getter reads the live actors map; an unknown ref yields null for both spec and status
     * rather than an exception.
     */
    private final VenueInboundControl inboundControl = new VenueInboundControl() {
        @Override
        public Collection<String> getActorIds() {
            return Arrays.asList(Venue.this.getActorIds());
        }

        @Override
        public Collection<ActorRef> getActorRefs() {
            return Venue.this.getActorRefs();
        }

        @Override
        public ActorSpec getActorSpec(ActorRef actorRef) {
            ActorController controller = actors.get(actorRef);
            return controller == null ? null : controller.getSpecification();
        }

        @Override
        public ActorStatus getActorStatus(ActorRef actorRef) {
            ActorController controller = actors.get(actorRef);
            return controller == null ? null : controller.getActorStatus();
        }
    };

    private Venue(Builder builder) {
        this.id = new VenueId(builder.id);
        this.displayName = builder.displayName;
        this.registry = builder.registry;
        this.admin = builder.admin;
        this.adminProperties = builder.adminProperties;
    }

    /**
     * Configures and starts the JMS admin for this venue, and registers the venue's MBean.
     */
    public void protoStart() {
        // The admin is configured before it starts, and the MBean is registered only after that,
        // so JMX clients never reach a venue whose admin is not running; started becomes true only
        // once registration has succeeded.
        admin.configure(adminProperties);
        admin.start(id);
        register(this, VenueControllerMBean.class, String.format(VENUE_OBJECT_NAME, id.getId()));
        started = true;
        LOG.info("Venue %s started", id);
    }

    public void shutdown(TransitionId transitionId) {
        LOG.info("Venue %s shutting down (transition %s)", id, transitionId);
        // Iterates over a copy of the controllers, so removals from the map while actors terminate
        // cannot disturb the loop; every actor is terminated before the MBean is unregistered and
        // the admin closed.
        for (ActorController controller : ImmutableList.copyOf(actors.values())) {
            controller.terminate(false);
        }
        // A venue that never started, or has already shut down, skips unregistering; the admin is
        // closed in either case.
        if (started) {
            unregister(String.format(VENUE_OBJECT_NAME, id.getId()));
            started = false;
        }
        admin.close();
    }

    public String getId() {
        return id.getId();
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isStarted() {
        return started;
    }

    public Collection<ActorRef> getActorRefs() {
        return ImmutableList.copyOf(actors.keySet());
    }

    public VenueInboundControl getInboundControl() {
        return inboundControl;
    }

    @Override
    public String[] getActorIds() {
        List<String> ids = new ArrayList<String>();
        for (ActorRef actorRef : getActorRefs()) {
            ids.add(actorRef.getId());
        }
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public boolean hasActor(String id) {
        // Looks up with a fresh ref built from the id, in the same way that createActor builds its
        // BasicActorRef keys.
        return actors.containsKey(new BasicActorRef(id));
    }

    @Override
    public void createActor(String actorId, String factoryClass, String groupId, String artifactId, String version,
            Map<String, String> properties) {
        createActor(actorId, newSpec(actorId, factoryClass, groupId, artifactId, version, properties));
    }

    @Override
    public void createActor(String actorId, ActorSpec spec) {
        // The strategy is checked first, so an unknown one fails before the spec is changed or
        // anything is registered; for example, strategy "nosuch" gives "Unknown actor factory
        // strategy: nosuch".
        ActorFactory factory = registry.getFactory(spec.getStrategy());
        if (factory == null) {
            throw new IllegalArgumentException("Unknown actor factory strategy: " + spec.getStrategy());
        }
        // The spec is changed in place, so the caller's spec object ends up carrying this actor
        // id.
        spec.id(actorId);
        ActorRef actorRef = new BasicActorRef(actorId);
        ActorController controller = new ActorController(this, actorRef, spec, factory.newInstance(spec));
        // The MBean is registered before the controller enters the map. If registration throws,
        // for instance because the name is taken, nothing has been stored yet.
        register(controller, ActorControllerMBean.class, actorObjectName(actorId));
        actors.put(actorRef, controller);
        // Subscriptions come last. When they fail, removeActor drops the map entry and the MBean
        // and closes the actor's comms without destroying them. The JMSException is then rethrown
        // wrapped in an unchecked exception, as its cause.
        try {
            admin.initSubscriptions(actorRef);
        } catch (JMSException e) {
            removeActor(controller, false);
            throw Throwables.propagate(e);
        }
        LOG.info("Actor %s created in venue %s", actorId, id);
    }

    @Override
    public void resumeActor(String actorId, String factoryClass, String groupId, String artifactId, String version,
            Map<String, String> properties, ActorState state) {
        resumeActor(actorId, newSpec(actorId, factoryClass, groupId, artifactId, version, properties), state);
    }

    @Override
    public void resumeActor(String actorId, ActorSpec spec, ActorState state) {
        // If creation throws, nothing is resumed; on success the controller is fetched back by a
        // ref built from the same id and given the state.
        createActor(actorId, spec);
        actors.get(new BasicActorRef(actorId)).resume(state);
    }

    /**
     * Removes the actor and its MBean, and ends its JMS comms: its subscriptions too when destroyed.
     */
    void removeActor(ActorController controller, boolean destroy) {
        ActorRef actorRef = controller.getActorRef();
        // A controller that was already removed returns here, so a repeated removal neither
        // unregisters nor closes comms a second time.
        if (actors.remove(actorRef) == null) {
            return;
        }
        unregister(actorObjectName(actorRef.getId()));
        if (destroy) {
            admin.terminateActorComms(actorRef);
        } else {
            admin.closeActorComms(actorRef);
        }
        LOG.info("Actor %s terminated in venue %s (destroyed: %s)", actorRef.getId(), id, destroy);
    }

    private ActorSpec newSpec(String actorId, String factoryClass, String groupId, String artifactId, String version,
            Map<String, String> properties) {
        // The strategy is found by factory class name; for example, TestFactory's class name maps
        // back to "test". The description joins group, artifact and version with colons, as in
        // "g:a:1.0".
        String strategy = registry.getStrategy(factoryClass);
        if (strategy == null) {
            throw new IllegalArgumentException("No actor factory of class " + factoryClass + " in venue " + id);
        }
        return new ActorSpec(factoryClass, actorId)
                .strategy(strategy)
                .description(String.format("%s:%s:%s", groupId, artifactId, version))
                .configuration(properties);
    }

    /**
     * Fills the name with the venue id and then the actor id, which the tests expect as
     * "monterey:type=Actor,venue=venue1,id=a1".
     */
    private String actorObjectName(String actorId) {
        return String.format(ActorControllerMBean.ACTOR_OBJECT_NAME, id.getId(), actorId);
    }

    /**
     * Any failure, such as a duplicate or malformed name, is rethrown unchecked, so createActor
     * stops before storing the actor.
     */
    private static <T> void register(T implementation, Class<T> type, String name) {
        try {
            // a subclass of ours, so that JMX reads arguments with this bundle's classes
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(implementation, type) {}, new ObjectName(name));
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private static void unregister(String name) {
        // Failures are only logged, so shutdown and actor removal carry on even when the name is
        // not registered.
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(name));
        } catch (Exception e) {
            LOG.warn(e, "Error unregistering %s; continuing...", name);
        }
    }
}
