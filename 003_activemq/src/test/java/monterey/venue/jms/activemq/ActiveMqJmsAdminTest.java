/*
 * Tests ActiveMqAdmin against real brokers made by ActiveMqBrokerFactory. One broker is started
 * for the whole class and the factory shuts its brokers down at the end, while each test gets a
 * fresh admin for venue1 on that broker. Messages go out through producer sessions and are read
 * through durable subscriptions. The tests cover sender and destination metadata, delivery after a
 * consumer closes, venue and named topics, a change of primary broker, and killing and closing the
 * admin.
 */
package monterey.venue.jms.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.jms.activemq.ActiveMqBroker.ActiveMqBrokerFactory;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveMqJmsAdminTest {

    private static final VenueId VENUE = new VenueId("venue1");

    /**
     * Static, so one broker serves every test in the class.
     */
    private static ActiveMqBrokerFactory factory;
    private static ActiveMqBroker broker;

    /**
     * Made for each test from the shared broker's id, and closed after it.
     */
    private ActiveMqAdmin admin;
    private final ActorRef actor = new BasicActorRef("actor1");

    @BeforeClass
    public static void startBroker() throws Exception {
        factory = new ActiveMqBrokerFactory();
        broker = factory.newBroker();
        broker.start();
    }

    @AfterClass
    public static void stopBrokers() throws Exception {
        factory.shutdownAll();
    }

    @Before
    public void startAdmin() throws Exception {
        admin = factory.newJmsAdmin(broker.getId());
        admin.start(VENUE);
    }

    @After
    public void closeAdmin() {
        try {
            admin.close();
        } catch (IllegalStateException killed) {
            // the kill test's admin
        }
    }

    @Test
    public void factoryHandsOutFreePortsAndReleasesThemOnShutdown() throws Exception {
        // Ports start at 6161 for the first broker, and a shut-down broker's port is handed to the
        // next broker, so third gets second's URL.
        assertTrue(broker.getUrl().startsWith("tcp://localhost:6161"));
        assertEquals(broker, factory.getBrokers().get(broker.getId()));
        ActiveMqBroker second = factory.newBroker();
        assertNotEquals(broker.getUrl(), second.getUrl());
        second.start();
        second.shutdown();
        ActiveMqBroker third = factory.newBroker();
        assertEquals(second.getUrl(), third.getUrl());
    }

    @Test
    public void actorMessageReachesDurableSubscription() throws Exception {
        MessageConsumer consumer = subscribe(actor, broker.getId());
        // The send helper stamps "sender1", which the admin reads back both as the sender and as a
        // raw message property; the destination name follows "monterey.actor.<id>".
        send(admin.getProducerSession(actor), "hello");

        Message received = consumer.receive(5000);
        assertEquals("sender1", admin.getMessageSender(received));
        assertEquals("hello", admin.getMessagePayload(received));
        assertEquals("monterey.actor.actor1", admin.getMessageDestination(received));
        assertEquals("sender1", admin.getMessageProperties(received).get("JMS_monterey_senderId"));
    }

    @Test
    public void messageSentWhileConsumerClosedIsDeliveredOnResubscribe() throws Exception {
        subscribe(actor, broker.getId());
        // Closing the consumer keeps the durable subscription, so a message sent in the meantime
        // waits on the broker and arrives on a new subscription from the actor's consumer session.
        admin.closeActorConsumer(actor);
        send(admin.getProducerSession(actor), "while away");

        MessageConsumer consumer = admin.createSubscriptionToActorTopic(admin.getConsumerSessions(actor).get(broker.getId()), actor);
        assertEquals("while away", admin.getMessagePayload(consumer.receive(5000)));
    }

    @Test
    public void venueAndNamedTopicsCarryMessages() throws Exception {
        Session consumerSession = admin.getConsumerSessions(VENUE).get(broker.getId());
        MessageConsumer venueConsumer = admin.createSubscriptionToVenueTopic(consumerSession, VENUE);
        MessageConsumer topicConsumer = admin.createSubscriptionToTopic(consumerSession, "news", "client1");
        Session producerSession = admin.getProducerSession(VENUE);

        admin.createProducerToVenueTopic(producerSession, VENUE).send(producerSession.createObjectMessage("to venue"));
        admin.createProducerToTopic(producerSession, "news").send(producerSession.createObjectMessage("to topic"));

        assertEquals("to venue", admin.getMessagePayload(venueConsumer.receive(5000)));
        Message onTopic = topicConsumer.receive(5000);
        assertEquals("to topic", admin.getMessagePayload(onTopic));
        // Named topics appear under the "monterey.topic." prefix.
        assertEquals("monterey.topic.news", admin.getMessageDestination(onTopic));
    }

    @Test
    public void producerMovesToNewPrimaryBroker() throws Exception {
        ActiveMqBroker second = factory.newBroker();
        second.start();
        try {
            MessageConsumer onFirst = subscribe(actor, broker.getId());
            // A producer session is created before the switch, so resetActorProducer has an
            // existing producer to replace. After the reset, messages reach only the second
            // broker, and the first consumer gets nothing within 500 ms.
            admin.getProducerSession(actor);
            admin.setPrimaryBroker(second.getId());
            MessageConsumer onSecond = admin.createSubscriptionToActorTopic(admin.getConsumerSessions(actor).get(second.getId()), actor);
            admin.resetActorProducer(actor);
            send(admin.getProducerSession(actor), "via second");

            assertEquals("via second", admin.getMessagePayload(onSecond.receive(5000)));
            assertNull(onFirst.receive(500));

            try {
                // The primary broker cannot be removed, but removing the old one succeeds and
                // leaves the second as the only broker.
                admin.removeBroker(second.getId());
                fail("primary broker removed");
            } catch (IllegalArgumentException e) {
                assertEquals("Cannot remove the primary broker for this venue", e.getMessage());
            }
            assertTrue(admin.removeBroker(broker.getId()));
            assertEquals(java.util.Collections.singleton(second.getId()), admin.getBrokerIds());
        } finally {
            admin.close();
            second.shutdown();
        }
    }

    @Test
    public void killedAdminRefusesCalls() throws Exception {
        // The admin is used once before it is killed; after that a call throws
        // IllegalStateException, which closeAdmin also tolerates.
        admin.getProducerSession(actor);
        admin.kill();
        try {
            admin.getProducerSession(actor);
            fail("killed admin answered");
        } catch (IllegalStateException e) {
            assertEquals("JMS Admin has been killed", e.getMessage());
        }
    }

    @Test(expected = JMSException.class)
    public void closeClosesActorContexts() throws Exception {
        Session session = admin.getProducerSession(actor);
        admin.close();
        session.createObjectMessage("after close");
    }

    /**
     * initSubscriptions must run before the actor's consumer sessions are requested; the session
     * for the given broker then carries a durable subscription to the actor topic.
     */
    private MessageConsumer subscribe(ActorRef actorRef, BrokerId brokerId) throws JMSException {
        admin.initSubscriptions(actorRef);
        return admin.createSubscriptionToActorTopic(admin.getConsumerSessions(actorRef).get(brokerId), actorRef);
    }

    /**
     * Every message goes to the topic of the field actor, whichever session is passed.
     */
    private void send(Session session, String payload) throws JMSException {
        ObjectMessage message = session.createObjectMessage(payload);
        message.setStringProperty("JMS_monterey_senderId", "sender1");
        admin.createProducerToActorTopic(session, actor).send(message);
    }
}
