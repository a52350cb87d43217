/*
 * Declares a JMS broker with an id, uid, URL and start/shutdown lifecycle, plus a nested factory
 * that creates brokers on default or given ports, tracks them in a map keyed by BrokerId, builds
 * JmsAdmin objects per broker id, and can shut all of them down.
 */
package monterey.venue.jms.spi;

import java.util.Map;

import monterey.venue.management.BrokerId;

public interface Broker {

    BrokerId getId();

    String getUid();

    String getUrl();
    
    boolean isStarted();

    void start() throws Exception;

    void shutdown() throws Exception;

    /**
     * The type parameters tie each factory to one broker type and its matching admin type, so
     * callers get the concrete types back without casts.
     */
    public static interface BrokerFactory<B extends Broker, J extends JmsAdmin> {
        public Map<BrokerId, B> getBrokers();

        public B newBroker() throws Exception;

        public B newBroker(int port, int adminPort) throws Exception;

        public B newBroker(String name, int port) throws Exception;

        public B newBroker(String name) throws Exception;

        public J newJmsAdmin(BrokerId brokerId) throws Exception;

        public J newEmptyJmsAdmin();

        public int findBrokerPort(String name) throws Exception;

        public void shutdownAll() throws Exception;
        
        public void addBroker(B broker) throws Exception;
        
        public void removeBroker(B broker) throws Exception;
        
    }
}
