/*
 * Manages JMS access for one venue: it maps broker ids to connection factories, keeps one broker
 * context per actor plus one shared venue context, and hands out sessions, producers and consumers
 * whose topic names come from a lazily built naming object. Subclasses supply the factory for a
 * broker URL, and the configured migration mode decides whether connections carry a client id and
 * whether actor consumers are durable subscribers. start should run before the first getNaming
 * call, because naming is built once from the venue id held at that moment. Once kill sets the
 * shared flag, most operations throw IllegalStateException.
 */
package monterey.venue.jms.spi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Default implementation of {@link JmsAdmin} interface.
 * 
 */
public abstract class AbstractJmsAdmin implements JmsAdmin {

    /**
     * Keyed on the interface class rather than the concrete subclass, so every implementation logs
     * under one name.
     */
    protected static final Logger LOG = new LoggerFactory().getLogger(JmsAdmin.class);

    /**
     * A plain HashMap guarded by this object's monitor in the synchronized methods; the same map
     * instance is passed to each new broker context.
     */
    protected final Map<BrokerId, ConnectionFactory> factories = new HashMap<BrokerId, ConnectionFactory>();

    /**
     * Holds one context per actor, created on demand by buildActorConnections and dropped by
     * closeActorComms, terminateActorComms or kill.
     */
    protected final ConcurrentMap<ActorRef, ActorBrokerContext> actorBrokerContexts = new ConcurrentHashMap<ActorRef, ActorBrokerContext>();

    /**
     * Set once by kill and checked by assertNotKilled; it is never reset.
     */
    protected final AtomicBoolean killed = new AtomicBoolean(false);

    /**
     * Durable subscription is the default; configure may replace it, including from the
     * constructors.
     */
    protected ActorMigrationMode actorMigrationMode = ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;

    /**
     * Number of connections opened per factory when its pool is empty; a value of 0 or below makes
     * getConnection open a fresh connection on every call.
     */
    protected int connectionPoolSize = 5;

    /**
     * The first broker added becomes primary unless setPrimaryBroker names one; removeBroker
     * refuses to drop it.
     */
    private volatile BrokerId primaryBroker = null;

    /**
     * Built on the first venue session request and then reused, even after terminateVenueComms.
     */
    private volatile VenueBrokerContext venueBrokerContext;

    /**
     * Cached by getNaming and never rebuilt.
     */
    private JmsNaming naming;

    private volatile VenueId venueId;

    /**
     * One list of shared connections per factory; each list is also the lock used when filling or
     * reading it.
     */
    private final ConcurrentMap<ConnectionFactory, List<Connection>> connectionPool = new ConcurrentHashMap<ConnectionFactory, List<Connection>>();

    private final Random random = new Random();

    /**
     * Called once per newly added broker, with the URL taken from its BrokerId.
     */
    public abstract ConnectionFactory newConnectionFactory(String url);

    public AbstractJmsAdmin() {
        // An empty map leaves every default in place.
        this(ImmutableMap.of());
    }

    public AbstractJmsAdmin(ActorMigrationMode actorMigrationMode) {
        // Passes the enum name so that configure parses it back through valueOf.
        this(ImmutableMap.of("actor.migration.mode", actorMigrationMode.name()));
    }

    public AbstractJmsAdmin(Map properties) {
        configure(properties);
    }

    @Override
    public void configure(Map properties) {
        // The "" + concatenation turns any value, including null, into a string; a name that is
        // not an enum constant makes valueOf throw IllegalArgumentException.
        if (properties.containsKey("actor.migration.mode")) {
            actorMigrationMode = ActorMigrationMode.valueOf("" + properties.get("actor.migration.mode"));
        }
        if (properties.containsKey("jms.connectionPool.size")) {
            // For example "3" gives three connections per pooled factory; non-numeric text throws
            // NumberFormatException.
            connectionPoolSize = Integer.parseInt("" + properties.get("jms.connectionPool.size"));
        }
    }

    @Override
    public void initSubscriptions(ActorRef actorRef) throws JMSException {
        LOG.debug("initSubscriptions for actorRef %s", actorRef);
        switch (actorMigrationMode) {
        // In this mode actor consumers are plain consumers created later, so there is nothing to
        // register in advance.
        case USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH:
            // no-op
            break;
        case USE_DURABLE_SUBSCRIPTION:
            // getConsumerSessions builds the actor context if it is missing. A durable subscriber
            // is created on every broker session under the actor id and closed at once; under JMS
            // rules the subscription outlives the close, so the broker keeps messages for it until
            // a consumer attaches.
            for (Session session : this.getConsumerSessions(actorRef).values()) {
                Topic topic = this.doLookupTopic(session, this.getNaming().toJmsConsumerTopicName(actorRef));
                TopicSubscriber subscriber = session.createDurableSubscriber(topic, actorRef.getId());
                subscriber.close();
            }
            break;
        default:
            throw new IllegalStateException("Unhandeled actorMigrationMode: " + actorMigrationMode);
        }
    }

    @Override
    public synchronized void start(VenueId venueId) {
        LOG.debug("Starting jms-admin for %s", venueId);
        // Only stored here; naming picks it up on its first build.
        this.venueId = venueId;
    }

    @Override
    public synchronized JmsNaming getNaming() {
        // If this runs before start, a null venue id is captured and kept for good.
        if (naming == null) {
            naming = this.newNaming(venueId);
        }
        return naming;
    }

    /**
     * Override point for a different naming scheme.
     */
    protected JmsNaming newNaming(VenueId venueId) {
        return new DefaultJmsNaming(actorMigrationMode, venueId);
    }

    @Override
    public ActorMigrationMode getActorMigrationMode() {
        return actorMigrationMode;
    }

    @Override
    public synchronized boolean addBroker(BrokerId brokerId) throws JMSException {
        assertNotKilled();
        // A known broker id returns false and changes nothing.
        if (!factories.containsKey(brokerId)) {
            ConnectionFactory factory = newConnectionFactory(brokerId.getUrl());
            factories.put(brokerId, factory);
            // add broker to each existing actor broker-context
            for (ActorBrokerContext brokerContext : actorBrokerContexts.values()) {
                // factories.get(brokerId) is the factory just put in.
                brokerContext.addConnection(factories.get(brokerId), brokerId);
            }
            if (primaryBroker == null) {
                primaryBroker = brokerId;
            }
            // The venue context gets the broker only if it already exists; a context built later
            // receives the whole factories map.
            if (venueBrokerContext != null) {
                venueBrokerContext.addConnection(factory, brokerId);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean removeBroker(BrokerId brokerId) throws JMSException {
        assertNotKilled();
        // To retire the primary broker, make another one primary with setPrimaryBroker first.
        if (brokerId.equals(primaryBroker)) {
            throw new IllegalArgumentException("Cannot remove the primary broker for this venue");
        }
        // remove the broker from each existing actor broker-context
        for (ActorBrokerContext brokerContext : actorBrokerContexts.values()) {
            brokerContext.removeBroker(brokerId);
        }
        if (venueBrokerContext != null) {
            venueBrokerContext.removeBroker(brokerId);
        }
        // remove associated connection-factory
        ConnectionFactory removed = factories.remove(brokerId);
        // Every context is still asked to drop the id, even when it was never registered and this
        // returns false.
        return removed != null;
    }

    @Override
    public void kill() {
        // compareAndSet lets only the first call tear down. kill takes no monitor lock, so it does
        // not wait for synchronized methods already running.
        if (killed.compareAndSet(false, true)) {
            factories.clear();
            for (ActorBrokerContext brokerContext : actorBrokerContexts.values()) {
                brokerContext.kill();
            }
            actorBrokerContexts.clear();
            if (venueBrokerContext != null) {
                venueBrokerContext.kill();
            }

            // Each pool list is locked just as in getPooledTransientConnection; a close failure is
            // logged and the loop moves on to the next connection.
            for (List<Connection> conns : connectionPool.values()) {
                synchronized (conns) {
                    for (Connection conn : conns) {
                        try {
                            conn.close();
                        } catch (JMSException e) {
                            LOG.warn(e, "Error killing connection %s; continuing...", conn);
                        }
                    }
                    conns.clear();
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        assertNotKilled();
        LOG.debug("Closing jms-admin for %s", venueId);
        // Iterates over a copy because closeActorComms removes entries from the map during the
        // loop.
        for (ActorRef actorRef : ImmutableList.copyOf(actorBrokerContexts.keySet())) {
            this.closeActorComms(actorRef);
        }
        // Checks that each context was removed; a context added concurrently would trigger this.
        if (!actorBrokerContexts.isEmpty()) {
            throw new RuntimeException("Did not close all actor-broker contexts?");
        }
        if (venueBrokerContext != null) {
            venueBrokerContext.close();
        }
        // The lists stay in the map, emptied, so a later getPooledTransientConnection on the same
        // factory would refill it, since close does not set the killed flag.
        for (List<Connection> conns : connectionPool.values()) {
            synchronized (conns) {
                for (Connection conn : conns) {
                    try {
                        conn.close();
                    } catch (JMSException e) {
                        LOG.warn(e, "Error killing connection %s; continuing...", conn);
                    }
                }
                conns.clear();
            }
        }
    }

    @Override
    public synchronized BrokerId getPrimaryBroker() {
        return primaryBroker;
    }

    @Override
    public synchronized Set<BrokerId> getBrokerIds() {
        // Returns a snapshot copy, so callers can iterate it without holding this lock.
        return ImmutableSet.copyOf(factories.keySet());
    }

    @Override
    public synchronized void setPrimaryBroker(BrokerId brokerId) throws JMSException {
        assertNotKilled();
        // The guard avoids building the long message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("For jms-admin at " + venueId + ", setting primary broker to " + brokerId
                    + (primaryBroker != null ? "; previously " + primaryBroker : "")
                    + (actorBrokerContexts.size() > 0 ? " " + actorBrokerContexts.size() + " actor(s) require switchover" : ""));
        }
        // Set before addBroker so that a new id becomes primary; for a known id addBroker returns
        // false but the primary still changes. Existing producers keep their broker until
        // resetActorProducer or resetVenueProducer runs.
        primaryBroker = brokerId;
        addBroker(brokerId);
    }

    @Override
    public final Connection getConnection(ConnectionFactory factory, String clientId) throws JMSException {
        Connection conn;
        // Atomic-switch mode uses transient connections without a client id, while durable mode
        // needs a client id so the broker can tie subscriptions to it.
        switch (actorMigrationMode) {
        case USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH:
            // With the default size of 5 the caller shares a pooled connection; with 0 it owns a
            // fresh one.
            if (connectionPoolSize > 0) {
                conn = getPooledTransientConnection(factory);
            } else {
                conn = newTransientConnection(factory);
            }
            break;
        case USE_DURABLE_SUBSCRIPTION:
            conn = this.createDurableConnection(factory, clientId);
            break;
        default:
            throw new IllegalStateException("Unrecognized actorMigrationMode: " + actorMigrationMode);
        }
        return conn;
    }

    @Override
    public final Connection createDurableConnection(ConnectionFactory factory, String clientId) throws JMSException {
        LOG.debug("creating connection for durable subscription");
        return newDurableConnection(factory, clientId);
    }

    protected Connection newDurableConnection(ConnectionFactory factory, String clientId) throws JMSException {
        assertNotKilled();
        Connection connection = factory.createConnection();
        // JMS requires the client id to be set before any other use of a connection, so it comes
        // before start.
        connection.setClientID(clientId);
        connection.start();
        return connection;
    }

    @Override
    public final Connection getPooledTransientConnection(ConnectionFactory factory) throws JMSException {
        LOG.debug("Creating transient connection");
        // If two threads find no pool, putIfAbsent lets only one list win and the other thread
        // adopts it.
        List<Connection> pool = connectionPool.get(factory);
        if (pool == null) {
            List<Connection> newPool = new LinkedList<Connection>();
            List<Connection> foundPool = connectionPool.putIfAbsent(factory, newPool);
            pool = foundPool == null ? newPool : foundPool;
        }
        Connection connection;
        synchronized (pool) {
            // The pool is filled only when empty. With size 5, five connections are opened and
            // each call returns one of them at random, so connections are shared between callers
            // and never taken out of the list. nextInt needs a positive bound, so this path relies
            // on connectionPoolSize being above 0.
            if (pool.isEmpty()) {
                LOG.debug("Filling connection pool");
                for (int k = 0; k < connectionPoolSize; k++) {
                    pool.add(newTransientConnection(factory));
                }
            }
            connection = pool.get(random.nextInt(pool.size()));
        }
        return connection;
    }

    protected Connection newTransientConnection(ConnectionFactory factory) throws JMSException {
        assertNotKilled();
        Connection connection = factory.createConnection();
        // No client id is set, so these connections suit only non-durable consumers.
        connection.start();
        return connection;
    }

    @Override
    public synchronized Map<BrokerId, Session> getConsumerSessions(ActorRef actorRef) throws JMSException {
        assertNotKilled();
        // Builds the actor context on first use, so every call after the first returns the same
        // context's sessions.
        return buildActorConnections(actorRef).getConsumerSessions();
    }

    @Override
    public synchronized Map<BrokerId, Session> getConsumerSessions(VenueId venueId) throws JMSException {
        assertNotKilled();
        // The venue id argument matters only when the venue context is first created.
        buildVenueConnections(venueId);
        return venueBrokerContext.getConsumerSessions();
    }

    @Override
    public synchronized Session getProducerSession(ActorRef actorRef) throws JMSException {
        assertNotKilled();
        ActorBrokerContext brokerContext = buildActorConnections(actorRef);
        // The producer session is bound lazily to whichever broker is primary at the time of the
        // first request.
        if (brokerContext.getProducerSession() == null) {
            brokerContext.setPrimaryBroker(factories.get(primaryBroker), primaryBroker);
        }
        return brokerContext.getProducerSession();
    }

    @Override
    public synchronized Session getProducerSession(VenueId venueId) throws JMSException {
        assertNotKilled();
        buildVenueConnections(venueId);
        if (venueBrokerContext.getProducerSession() == null) {
            venueBrokerContext.setPrimaryBroker(factories.get(primaryBroker), primaryBroker);
        }
        return venueBrokerContext.getProducerSession();
    }

    private ActorBrokerContext buildActorConnections(ActorRef actorRef) throws JMSException {
        assertNotKilled();
        if (!actorBrokerContexts.containsKey(actorRef)) {
            LOG.debug("Creating jms-actor-context for %s @ %s", actorRef, venueId);
            // The context receives this admin and the shared factories map.
            ActorBrokerContext actorBrokerContext = new ActorBrokerContext(this, factories, actorRef, actorMigrationMode);
            actorBrokerContexts.put(actorRef, actorBrokerContext);
        }
        return actorBrokerContexts.get(actorRef);
    }

    private void buildVenueConnections(VenueId venueId) throws JMSException {
        assertNotKilled();
        if (venueBrokerContext == null) {
            LOG.debug("Creating jms-venue-comms for %s", venueId);
            // venue comms always use a durable subscription, whatever the actor migration mode
            venueBrokerContext = new VenueBrokerContext(this, factories, venueId, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
        }
    }

    @Override
    public synchronized void terminateActorComms(ActorRef actorRef) {
        assertNotKilled();
        LOG.debug("Terminating durable subscriptions for %s @ %s", actorRef, venueId);
        // Removing first means the next request for this actor builds a fresh context.
        ActorBrokerContext context = actorBrokerContexts.remove(actorRef);
        if (context != null) {
            // Unlike closeActorComms, this path calls unsubscribeAndClose on the context.
            context.unsubscribeAndClose();
        }
    }

    @Override
    public synchronized void closeActorComms(ActorRef actorRef) {
        assertNotKilled();
        LOG.trace("Closing jms-actor-comms for %s @ %s", actorRef, venueId);
        ActorBrokerContext brokerContext = actorBrokerContexts.remove(actorRef);
        if (brokerContext != null) {
            brokerContext.close();
        }
    }

    @Override
    public synchronized void closeActorConsumer(ActorRef actorRef) {
        assertNotKilled();
        // The context stays registered, so its producer and later consumer requests still work.
        ActorBrokerContext brokerContext = actorBrokerContexts.get(actorRef);
        if (brokerContext != null) {
            brokerContext.closeConsumer();
        }
    }

    @Override
    public synchronized void terminateActorConsumer(ActorRef actorRef) {
        assertNotKilled();
        ActorBrokerContext brokerContext = actorBrokerContexts.get(actorRef);
        if (brokerContext != null) {
            brokerContext.unsubscribeAndCloseConsumer();
        }
    }

    @Override
    public synchronized void closeActorProducer(ActorRef actorRef) {
        assertNotKilled();
        ActorBrokerContext brokerContext = actorBrokerContexts.get(actorRef);
        if (brokerContext != null) {
            brokerContext.closeProducer();
        }
    }

    @Override
    public synchronized void resetActorProducer(ActorRef actorRef) throws JMSException {
        assertNotKilled();
        LOG.trace("Resetting jms-actor-producer for %s @ %s", actorRef, venueId);
        ActorBrokerContext brokerContext = actorBrokerContexts.get(actorRef);
        if (brokerContext != null) {
            // Closing and rebinding moves the actor's producer to the current primary broker, for
            // example after setPrimaryBroker.
            brokerContext.closeProducer();
            brokerContext.setPrimaryBroker(factories.get(primaryBroker), primaryBroker);
        }
    }

    @Override
    public synchronized void resetVenueProducer() throws JMSException {
        assertNotKilled();
        LOG.trace("Resetting jms-venue-producer for %s", venueId);
        if (venueBrokerContext != null) {
            venueBrokerContext.closeProducer();
            // Same switchover as resetActorProducer, applied to the single venue context.
            venueBrokerContext.setPrimaryBroker(factories.get(primaryBroker), primaryBroker);
        }
    }

    @Override
    public synchronized void terminateVenueComms(VenueId venueId) {
        assertNotKilled();
        LOG.trace("Terminating jms-venue-comms for venue %s", venueId);
        // The context is not cleared, so a later venue session request reuses it.
        if (venueBrokerContext != null) {
            venueBrokerContext.unsubscribeAndClose();
        }
    }

    /**
     * Default {@link javax.jms.MessageProducer} configuration.
     * 
     * @param producer the producer to configure
     * @return producer
     */
    protected MessageProducer configureProducer(MessageProducer producer) throws JMSException {
        // Persistent delivery asks the broker to store messages so they survive a broker restart;
        // subclasses may override this method.
        producer.setDeliveryMode(DeliveryMode.PERSISTENT);
        return producer;
    }

    @Override
    public MessageProducer createProducerToActorTopic(Session session, ActorRef actorRef) throws JMSException {
        assertNotKilled();
        // Producers use toJmsTopicName, while consumers use toJmsConsumerTopicName.
        String topicName = this.getNaming().toJmsTopicName(actorRef);
        LOG.debug("Creating producer for actor topic %s", topicName);
        Topic topic = this.doLookupTopic(session, topicName);
        return configureProducer(session.createProducer(topic));
    }

    @Override
    public MessageProducer createProducerToTopic(Session session, String topicName) throws JMSException {
        assertNotKilled();
        Topic topic = doLookupTopic(session, this.getNaming().toJmsTopicName(topicName));
        return configureProducer(session.createProducer(topic));
    }

    @Override
    public MessageProducer createProducerToVenueTopic(Session session, VenueId venueId) throws JMSException {
        assertNotKilled();
        Topic topic = doLookupTopic(session, this.getNaming().toJmsTopicName(venueId));
        return configureProducer(session.createProducer(topic));
    }

    @Override
    public MessageConsumer createSubscriptionToTopic(Session session, String topicName, String clientId) throws JMSException {
        assertNotKilled();
        // A plain consumer on a name derived from both the topic and the client id.
        Topic topic = doLookupTopic(session, this.getNaming().toJmsConsumerTopicName(topicName, clientId));
        return session.createConsumer(topic);
    }

    @Override
    public MessageConsumer createSubscriptionToActorTopic(Session session, ActorRef actorRef) throws JMSException {
        assertNotKilled();
        // The actor must already have a context, created through getConsumerSessions or
        // getProducerSession; otherwise context is null and the switch fails.
        ActorBrokerContext context = this.actorBrokerContexts.get(actorRef);
        Topic topic = this.doLookupTopic(session, this.getNaming().toJmsConsumerTopicName(actorRef));
        switch (context.getActorMigrationMode()) {
        case USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH:
            return session.createConsumer(topic);
        case USE_DURABLE_SUBSCRIPTION:
            // The subscription name is the actor id, the same name initSubscriptions registers, so
            // this attaches to that subscription.
            return session.createDurableSubscriber(topic, actorRef.getId());
        default:
            throw new IllegalStateException("Unrecognized actorMigrationMode: " + context.getActorMigrationMode());
        }
    }

    @Override
    public void unsubscribeToActorTopic(Session session, ActorRef actorRef) throws JMSException {
        assertNotKilled();
        ActorBrokerContext context = this.actorBrokerContexts.get(actorRef);
        switch (context.getActorMigrationMode()) {
        case USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH:
            // no-op
            break;
        case USE_DURABLE_SUBSCRIPTION:
            // Removes the durable subscription registered under the actor id; JMS allows this only
            // when no consumer is active on it.
            session.unsubscribe(actorRef.getId());
            break;
        default:
            throw new IllegalStateException("Unrecognized actorMigrationMode: " + context.getActorMigrationMode());
        }
    }

    @Override
    public void unsubscribeToVenueTopic(Session session, VenueId venueId) throws JMSException {
        assertNotKilled();
        // The venue id is the subscription name used by createSubscriptionToVenueTopic.
        session.unsubscribe(venueId.getId());
    }

    @Override
    public TopicSubscriber createSubscriptionToVenueTopic(Session session, VenueId venueId) throws JMSException {
        assertNotKilled();
        Topic topic = doLookupTopic(session, this.getNaming().toJmsTopicName(venueId));
        // Venue subscriptions are durable whatever the actor migration mode.
        return session.createDurableSubscriber(topic, venueId.getId());
    }

    @Override
    public boolean destroyActorTopic(Session session, ActorRef actorRef) {
        assertNotKilled();
        // The killed check runs first, so a killed admin reports IllegalStateException rather than
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean destroyTopic(Session session, String name) {
        assertNotKilled();
        throw new UnsupportedOperationException();
    }

    protected Topic doLookupTopic(Session session, String rawName) throws JMSException {
        // Subclasses may override this to look topics up elsewhere instead of creating them by
        // name.
        return session.createTopic(rawName);
    }

    protected void assertNotKilled() {
        if (killed.get()) {
            throw new IllegalStateException("JMS Admin has been killed");
        }
    }

    @Override
    public String getMessageSender(Message msg) throws JMSException {
        // Returns null when the message lacks this property.
        return msg.getStringProperty("JMS_monterey_senderId");
    }

    @Override
    public String getMessageDestination(Message msg) throws JMSException {
        Destination destination = msg.getJMSDestination();
        // Any destination that is not a Topic is cast to Queue; some other type throws
        // ClassCastException.
        return (destination instanceof Topic) ? ((Topic) destination).getTopicName() : ((Queue) destination).getQueueName();
    }

    @Override
    public Serializable getMessagePayload(Message msg) throws JMSException {
        // A message that is not an ObjectMessage throws ClassCastException.
        return ((ObjectMessage) msg).getObject();
    }

    @Override
    public Map<String, Object> getMessageProperties(Message msg) throws JMSException {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        // Copies every property present on the message into an immutable map.
        Enumeration<?> e = msg.getPropertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            builder.put(name, msg.getObjectProperty(name));
        }
        return builder.build();
    }

    @Override
    public String toString() {
        // Shows a null venue id before start has run.
        return getClass().getSimpleName() + "@" + venueId;
    }

}
