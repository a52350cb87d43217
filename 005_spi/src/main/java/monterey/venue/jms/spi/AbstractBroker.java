/*
 * Shared base for embedded brokers and their factory. The factory hands each new broker a broker
 * port and a JMX port, scanning upward from its first ports and skipping ports it already holds or
 * cannot bind. It also keeps a map of the brokers added to it, and a broker gives both its ports
 * back through releasePorts. Each broker reads its migration mode from its properties and is
 * identified by its URL.
 */
package monterey.venue.jms.spi;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * An embedded broker, made by its {@link AbstractBrokerFactory} on a port that the factory hands out.
 */
public abstract class AbstractBroker<B extends AbstractBroker<B, J>, J extends JmsAdmin> implements Broker {

    /**
     * One logger, named after Broker, is shared by every subclass.
     */
    protected static final Logger LOG = new LoggerFactory().getLogger(Broker.class);

    /**
     * Makes brokers and hands out their ports, from the first port up: a port is free when no broker
     * of this factory holds it and it can be bound. Brokers release their ports on shutdown.
     */
    public static abstract class AbstractBrokerFactory<B extends AbstractBroker<B, J>, J extends JmsAdmin> implements BrokerFactory<B, J> {

        protected final Map<String, String> properties;

        private final int firstPort;
        private final int firstJmxPort;
        /**
         * Ports held by this factory's brokers. A port stays here until it is released, even while
         * nothing is bound to it yet.
         */
        private final Set<Integer> brokerPorts = new HashSet<Integer>();
        private final Set<Integer> jmxPorts = new HashSet<Integer>();
        /**
         * Kept in insertion order, so getBrokers and shutdownAll go through brokers in the order
         * they were added.
         */
        private final Map<BrokerId, B> brokers = new LinkedHashMap<BrokerId, B>();

        protected AbstractBrokerFactory(int firstPort, int firstJmxPort, Map<String, String> properties) {
            this.firstPort = firstPort;
            this.firstJmxPort = firstJmxPort;
            this.properties = properties;
        }

        @Override
        public synchronized Map<BrokerId, B> getBrokers() {
            // Returns a copy, so callers can iterate over it while brokers are added or removed.
            return ImmutableMap.copyOf(brokers);
        }

        @Override
        public synchronized B newBroker() throws Exception {
            // Reserving under the factory lock keeps two concurrent calls from taking the same
            // port.
            int port = reservePort(brokerPorts, firstPort);
            int jmxPort = reservePort(jmxPorts, firstJmxPort);
            try {
                return newBroker(port, jmxPort);
            } catch (Exception e) {
                releaseBrokerPort(port);
                releaseJmxPort(jmxPort);
                throw e;
            }
        }

        /**
         * Makes a broker on the port of the given broker URL, without JMX.
         */
        @Override
        public B newBroker(String name) throws Exception {
            // Not synchronized itself; the overload it calls takes the lock.
            return newBroker(name, findBrokerPort(name));
        }

        @Override
        public synchronized B newBroker(String name, int port) throws Exception {
            // The port is marked as held without a bind check. The value -1 means no JMX port and
            // is never put in jmxPorts, so releasing it later removes nothing.
            brokerPorts.add(port);
            return newBroker(port, -1);
        }

        @Override
        public J newJmsAdmin(BrokerId brokerId) throws Exception {
            J admin = newEmptyJmsAdmin();
            admin.addBroker(brokerId);
            return admin;
        }

        @Override
        public void shutdownAll() throws Exception {
            // Iterates a copy, so calling removeBroker inside the loop is allowed. If one shutdown
            // throws, the loop stops and the remaining brokers stay in the map.
            for (B broker : getBrokers().values()) {
                broker.shutdown();
                removeBroker(broker);
            }
        }

        @Override
        public synchronized void addBroker(B broker) throws Exception {
            // Keyed by broker id, which is built from the URL, so a broker whose id equals one
            // already held replaces it.
            brokers.put(broker.getId(), broker);
        }

        @Override
        public synchronized void removeBroker(B broker) throws Exception {
            brokers.remove(broker.getId());
        }

        public synchronized void releaseBrokerPort(int port) {
            brokerPorts.remove(port);
        }

        public synchronized void releaseJmxPort(int port) {
            jmxPorts.remove(port);
        }

        private static int reservePort(Set<Integer> reserved, int first) {
            // Example: starting from 6000, with 6000 held by a broker and 6001 bound by another
            // process, the scan returns 6002 and adds it to the set.
            for (int port = first; port < 65536; port++) {
                if (!reserved.contains(port) && canBind(port)) {
                    reserved.add(port);
                    return port;
                }
            }
            // Reached only when every port from first up to 65535 is either held or cannot be
            // bound.
            throw new IllegalStateException("No free port from " + first);
        }

        private static boolean canBind(int port) {
            try {
                // Binding and closing at once leaves the port free for the broker to bind later.
                new ServerSocket(port).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    protected final AbstractBrokerFactory<B, J> factory;
    protected final int port;
    protected final int jmxPort;
    protected final Map<String, String> properties;
    /**
     * A random id of 8 letters and digits, different for each broker object even when two brokers
     * share a URL.
     */
    protected final String uid = IdGenerator.makeRandomId(8);
    protected final AtomicBoolean started = new AtomicBoolean(false);
    protected final ActorMigrationMode actorMigrationMode;

    protected AbstractBroker(AbstractBrokerFactory<B, J> factory, int port, int jmxPort, Map<String, String> properties) {
        this.factory = factory;
        this.port = port;
        this.jmxPort = jmxPort;
        this.properties = properties;
        // Without the property the mode is USE_DURABLE_SUBSCRIPTION; a value that names no mode
        // makes valueOf throw IllegalArgumentException.
        String mode = properties.get("actor.migration.mode");
        this.actorMigrationMode = mode == null ? ActorMigrationMode.USE_DURABLE_SUBSCRIPTION : ActorMigrationMode.valueOf(mode);
    }

    @Override
    public BrokerId getId() {
        // Made anew from getUrl on each call, so the id follows the URL rather than the broker
        // object.
        return new BrokerId(getUrl());
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    /**
     * Gives this broker's ports back to its factory; for {@link #shutdown()}.
     */
    protected void releasePorts() {
        // A broker made without a factory has no ports to give back.
        if (factory != null) {
            factory.releaseBrokerPort(port);
            factory.releaseJmxPort(jmxPort);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + getUrl();
    }
}
