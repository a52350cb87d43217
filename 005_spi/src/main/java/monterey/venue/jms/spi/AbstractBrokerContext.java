package monterey.venue.jms.spi;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * The JMS comms of one client (an actor or the venue): a connection and a consumer session
 * on each broker, and a producer session on the primary broker.
 * <p>
 * Connections for durable subscriptions are the client's own and closed with it; transient
 * connections may come from the admin's pool, which closes them.
 */
public abstract class AbstractBrokerContext {

    protected static final Logger LOG = new LoggerFactory().getLogger(AbstractBrokerContext.class);

    protected final JmsAdmin admin;

    protected final String clientId;

    protected final ActorMigrationMode actorMigrationMode;

    /**
     * At most one connection per broker, kept in the order brokers were added.
     */
    private final Map<BrokerId, Connection> connections = new LinkedHashMap<BrokerId, Connection>();

    private final Map<BrokerId, Session> consumerSessions = new LinkedHashMap<BrokerId, Session>();

    private Session producerSession;

    public AbstractBrokerContext(JmsAdmin admin, Map<BrokerId, ConnectionFactory> brokers, String clientId,
            ActorMigrationMode actorMigrationMode) throws JMSException {
        this.admin = admin;
        this.clientId = clientId;
        this.actorMigrationMode = actorMigrationMode;
        for (Map.Entry<BrokerId, ConnectionFactory> entry : brokers.entrySet()) {
            addConnection(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Removes this client's subscription, using the given session.
     */
    protected abstract void doUnsubscribe(Session session) throws JMSException;

    public ActorMigrationMode getActorMigrationMode() {
        return actorMigrationMode;
    }

    public synchronized void addConnection(ConnectionFactory factory, BrokerId brokerId) throws JMSException {
        // Adding a broker that already has a connection changes nothing.
        if (!connections.containsKey(brokerId)) {
            // JMS durable subscriptions belong to a client id, so durable mode opens the client's
            // own connection. The other mode takes one from the admin.
            connections.put(brokerId, actorMigrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION
                    ? admin.createDurableConnection(factory, clientId)
                    : admin.getConnection(factory, clientId));
        }
    }

    public synchronized void removeBroker(BrokerId brokerId) {
        closeQuietly(consumerSessions.remove(brokerId));
        closeOwnedQuietly(connections.remove(brokerId));
    }

    /**
     * Returns a consumer session on each broker, opening those not open yet.
     */
    public synchronized Map<BrokerId, Session> getConsumerSessions() throws JMSException {
        for (Map.Entry<BrokerId, Connection> entry : connections.entrySet()) {
            // Only missing sessions are opened. The caller gets an immutable copy.
            if (!consumerSessions.containsKey(entry.getKey())) {
                consumerSessions.put(entry.getKey(), entry.getValue().createSession(false, Session.AUTO_ACKNOWLEDGE));
            }
        }
        return ImmutableMap.copyOf(consumerSessions);
    }

    public synchronized Session getProducerSession() {
        return producerSession;
    }

    /**
     * Opens the producer session on the given (primary) broker.
     */
    public synchronized void setPrimaryBroker(ConnectionFactory factory, BrokerId brokerId) throws JMSException {
        // A null primary throws before the current producer session is closed.
        if (brokerId == null) {
            throw new IllegalStateException("No primary broker for " + clientId);
        }
        // The old producer session is closed first, so there is at most one. The primary's
        // connection is added if it is missing.
        closeProducer();
        addConnection(factory, brokerId);
        producerSession = connections.get(brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    public synchronized void closeProducer() {
        closeQuietly(producerSession);
        producerSession = null;
    }

    public synchronized void closeConsumer() {
        for (Session session : consumerSessions.values()) {
            closeQuietly(session);
        }
        consumerSessions.clear();
    }

    /**
     * Closes the consumer sessions (and so their subscribers), then removes the subscription on each broker.
     */
    public synchronized void unsubscribeAndCloseConsumer() {
        // Consumers close first, because JMS refuses to unsubscribe while a subscriber is still
        // active.
        closeConsumer();
        for (Map.Entry<BrokerId, Connection> entry : connections.entrySet()) {
            Session session = null;
            try {
                // Each broker gets a fresh session, closed in finally. A failure on one broker is
                // logged and the others are still tried.
                session = entry.getValue().createSession(false, Session.AUTO_ACKNOWLEDGE);
                doUnsubscribe(session);
            } catch (JMSException e) {
                LOG.warn(e, "Error unsubscribing %s at %s; continuing...", clientId, entry.getKey());
            } finally {
                closeQuietly(session);
            }
        }
    }

    public synchronized void unsubscribeAndClose() {
        unsubscribeAndCloseConsumer();
        close();
    }

    public synchronized void close() {
        closeProducer();
        closeConsumer();
        // Only durable-mode connections are closed here; pooled ones stay open for the admin.
        for (Connection connection : connections.values()) {
            closeOwnedQuietly(connection);
        }
        connections.clear();
    }

    public void kill() {
        close();
    }

    private void closeQuietly(Session session) {
        try {
            // Null is tolerated, so callers can pass sessions that were removed or never opened.
            if (session != null) session.close();
        } catch (JMSException e) {
            LOG.warn(e, "Error closing session for %s; continuing...", clientId);
        }
    }

    /**
     * Closes a connection of this client's own (durable mode); pooled ones are left to the admin.
     */
    private void closeOwnedQuietly(Connection connection) {
        if (actorMigrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION) {
            closeQuietly(connection);
        }
    }

    private void closeQuietly(Connection connection) {
        try {
            if (connection != null) connection.close();
        } catch (JMSException e) {
            LOG.warn(e, "Error closing connection for %s; continuing...", clientId);
        }
    }
}
