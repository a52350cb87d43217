/*
 * Tests QpidAdmin against one embedded Qpid broker, started once before all tests and shut down
 * after them. A helper sends an object message to an actor's topic in a given migration mode and
 * expects it back. Other tests check that a broker's port is taken again after shutdown, that
 * configured credentials and prefetch reach the connection, that a factory for atomic switching
 * can make a broker, and that a pooled connection outlives a context removing its broker. The port
 * test replaces the shared broker, so tests run after it use the new one.
 */
package monterey.venue.jms.qpid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.jms.qpid.QpidBroker.QpidBrokerFactory;
import monterey.venue.jms.spi.VenueBrokerContext;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.apache.qpid.client.AMQConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QpidAdminTest {

    private static QpidBrokerFactory factory;
    private static QpidBroker broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        factory = new QpidBrokerFactory();
        broker = factory.newBroker();
        broker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Shuts down the brokers the factory tracks, through its shutdownAll loop.
        factory.shutdownAll();
    }

    @Test
    public void durableSubscriptionCarriesActorMessages() throws Exception {
        assertActorMessageArrives(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
    }

    @Test
    public void atomicSwitchCarriesActorMessages() throws Exception {
        assertActorMessageArrives(ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH);
    }

    @Test
    public void brokerWithJmxPortStartsOnFirstFreePortAndReleasesItOnShutdown() throws Exception {
        // Reads the config file from the directory named by the QPID_HOME system property and
        // checks it holds an enabled element set to true.
        String config = Files.toString(new File(System.getProperty("QPID_HOME"), "config.xml"), Charsets.UTF_8);
        assertTrue(config.contains("<enabled>true</enabled>"));
        // The factory reads the port back out of the broker URL.
        int port = factory.findBrokerPort(broker.getUrl());
        assertTrue(port >= 5672);

        // Shutdown gives the ports back, so the factory's upward scan finds the same lowest free
        // port again. A broker that held port P leaves P free, and the next newBroker takes P.
        broker.shutdown();
        broker = factory.newBroker();
        broker.start();
        assertEquals(port, factory.findBrokerPort(broker.getUrl()));
    }

    @Test
    public void configuredCredentialsAndPrefetchAreUsedToConnect() throws Exception {
        QpidAdmin admin = factory.newEmptyJmsAdmin();
        // Prefetch is given as the text "7", and the connection must report it as the int 7.
        admin.configure(ImmutableMap.of(QpidAdmin.QPID_USERNAME, "guest", QpidAdmin.QPID_PASSWORD, "guest", QpidAdmin.QPID_MAX_PREFETCH, "7"));
        // The result is cast to the Qpid client connection class so the test can read the username
        // and prefetch actually used.
        AMQConnection connection = (AMQConnection) admin.getConnection(admin.newConnectionFactory(broker.getUrl()), "client1");
        assertEquals("guest", connection.getUsername());
        assertEquals(7, connection.getMaxPrefetch());
        connection.close();

        // A second configure sets a wrong password and no prefetch, and the connect attempt below
        // must then fail with a JMSException.
        admin.configure(ImmutableMap.of(QpidAdmin.QPID_USERNAME, "guest", QpidAdmin.QPID_PASSWORD, "wrong"));
        try {
            admin.getConnection(admin.newConnectionFactory(broker.getUrl()), "client2");
            fail("wrong password accepted");
        } catch (JMSException refused) {
            // the broker refused the credentials
        }
    }

    @Test
    public void embeddedAtomicSwitchBrokerIsMadeWithoutPluginJar() throws Exception {
        // QPID_HOME is saved and put back in finally, because the port test reads config.xml from
        // that directory.
        String home = System.getProperty("QPID_HOME");
        try {
            // The broker is only made, not started; the test passes if making it throws nothing.
            new QpidBrokerFactory(ImmutableMap.of("actor.migration.mode", ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH.name())).newBroker();
        } finally {
            System.setProperty("QPID_HOME", home);
        }
    }

    @Test
    public void pooledConnectionServesClientsAfterPoolGrowsAndOneClientRemovesTheBroker() throws Exception {
        ActorMigrationMode mode = ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH;
        // The pool size starts at 1, so the connection for client0 fills the pool.
        QpidAdmin admin = new QpidAdmin(ImmutableMap.of("actor.migration.mode", mode.name(), "jms.connectionPool.size", "1"));
        ConnectionFactory connectionFactory = admin.newConnectionFactory(broker.getUrl());
        Connection pooled = admin.getConnection(connectionFactory, "client0");
        try {
            // After the pool grows to 20, every later client must still be handed that same
            // connection object, as asserted in the loop.
            admin.configure(ImmutableMap.of("jms.connectionPool.size", "20"));
            for (int k = 1; k <= 20; k++) {
                assertSame(pooled, admin.getConnection(connectionFactory, "client" + k));
            }
            // Removing the broker through a context in atomic-switch mode must leave the shared
            // connection open, since opening a session on it next would throw if it had been
            // closed.
            new VenueBrokerContext(admin, ImmutableMap.of(broker.getId(), connectionFactory), new VenueId("venue1"), mode)
                    .removeBroker(broker.getId());
            pooled.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
        } finally {
            admin.close();
        }
    }

    /**
     * Actor ids come from the mode's ordinal: actor-0 for atomic switch and actor-1 for durable
     * subscription. The two runs therefore use separate topics on the shared broker.
     */
    private void assertActorMessageArrives(ActorMigrationMode mode) throws Exception {
        QpidAdmin admin = new QpidAdmin(ImmutableMap.of("actor.migration.mode", mode.name()));
        admin.addBroker(broker.getId());
        admin.start(new VenueId("venue1"));
        ActorRef actor = new BasicActorRef("actor-" + mode.ordinal());
        try {
            admin.initSubscriptions(actor);
            // The consumer is made before the send, so the topic has a subscriber when the message
            // is published.
            MessageConsumer consumer = admin.createSubscriptionToActorTopic(admin.getConsumerSessions(actor).get(broker.getId()), actor);
            Session session = admin.getProducerSession(actor);
            ObjectMessage message = session.createObjectMessage("hello");
            admin.createProducerToActorTopic(session, actor).send(message);

            // Waits up to 5000 ms; on timeout receive returns null and the payload check fails.
            Message received = consumer.receive(5000);
            assertEquals("hello", admin.getMessagePayload(received));
            // The destination comes back as the plain topic name, for example
            // monterey.actor.actor-1 in durable mode.
            assertEquals("monterey.actor." + actor.getId(), admin.getMessageDestination(received));
        } finally {
            admin.close();
        }
    }
}
