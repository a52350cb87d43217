/*
 * Interface for a venue's JMS administration. It is configured from a property map and started for
 * a venue id. It manages the broker set and its primary broker, and hands out connections,
 * per-broker consumer sessions and producer sessions. It creates producers and subscriptions for
 * actor topics, named topics and venue topics, and closes, terminates or resets them. It also
 * reads sender, destination, payload and properties out of received messages. Topic names come
 * from the JmsNaming that getNaming returns.
 */
package monterey.venue.jms.spi;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TopicSubscriber;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Administers a venue's JMS communications: its brokers, connections and sessions,
 * and the topics of its actors.
 */
public interface JmsAdmin {

    void configure(Map properties);

    void start(VenueId venueId);

    void initSubscriptions(ActorRef actorRef) throws JMSException;

    JmsNaming getNaming();

    ActorMigrationMode getActorMigrationMode();

    boolean addBroker(BrokerId brokerId) throws JMSException;

    boolean removeBroker(BrokerId brokerId) throws JMSException;

    BrokerId getPrimaryBroker();

    Set<BrokerId> getBrokerIds();

    void setPrimaryBroker(BrokerId brokerId) throws JMSException;

    void kill();

    void close();

    /**
     * Connections are created from a given JMS connection factory. The first two take a client id;
     * the pooled transient one does not.
     */
    Connection getConnection(ConnectionFactory factory, String clientId) throws JMSException;

    Connection createDurableConnection(ConnectionFactory factory, String clientId) throws JMSException;

    Connection getPooledTransientConnection(ConnectionFactory factory) throws JMSException;

    /**
     * Consumer sessions are keyed by broker, so an actor or venue can consume from several brokers
     * at once. A producer session is a single session.
     */
    Map<BrokerId, Session> getConsumerSessions(ActorRef actorRef) throws JMSException;

    Map<BrokerId, Session> getConsumerSessions(VenueId venueId) throws JMSException;

    Session getProducerSession(ActorRef actorRef) throws JMSException;

    Session getProducerSession(VenueId venueId) throws JMSException;

    void terminateActorComms(ActorRef actorRef);

    void closeActorComms(ActorRef actorRef);

    void closeActorConsumer(ActorRef actorRef);

    void terminateActorConsumer(ActorRef actorRef);

    void closeActorProducer(ActorRef actorRef);

    void resetActorProducer(ActorRef actorRef) throws JMSException;

    void resetVenueProducer() throws JMSException;

    void terminateVenueComms(VenueId venueId);

    /**
     * Producers and subscriptions are created inside a session the caller supplies. The kind of
     * target decides which topic name is used.
     */
    MessageProducer createProducerToActorTopic(Session session, ActorRef actorRef) throws JMSException;

    MessageProducer createProducerToTopic(Session session, String topicName) throws JMSException;

    MessageProducer createProducerToVenueTopic(Session session, VenueId venueId) throws JMSException;

    /**
     * Only named-topic subscriptions take a client id, matching JmsNaming's consumer-name method
     * for named topics.
     */
    MessageConsumer createSubscriptionToTopic(Session session, String topicName, String clientId) throws JMSException;

    MessageConsumer createSubscriptionToActorTopic(Session session, ActorRef actorRef) throws JMSException;

    TopicSubscriber createSubscriptionToVenueTopic(Session session, VenueId venueId) throws JMSException;

    void unsubscribeToActorTopic(Session session, ActorRef actorRef) throws JMSException;

    void unsubscribeToVenueTopic(Session session, VenueId venueId) throws JMSException;

    boolean destroyActorTopic(Session session, ActorRef actorRef);

    boolean destroyTopic(Session session, String name);

    /**
     * These read a received message back into the venue's terms: who sent it, where it went, its
     * Serializable payload and its properties.
     */
    String getMessageSender(Message msg) throws JMSException;

    String getMessageDestination(Message msg) throws JMSException;

    Serializable getMessagePayload(Message msg) throws JMSException;

    Map<String, Object> getMessageProperties(Message msg) throws JMSException;
}
