/*
 * Tests brokers made by QpidExternalBrokerFactory. One broker is started, carries an actor
 * message, and is shut down until its port can be bound again; it is then started a second time.
 * Another broker must fail to start on a port already in use, and the error must carry the
 * broker's own output.
 */
package monterey.venue.jms.qpid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import javax.jms.MessageConsumer;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.jms.qpid.QpidExternalBroker.QpidExternalBrokerFactory;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.junit.Test;

public class QpidExternalBrokerTest {

    private final QpidExternalBrokerFactory factory = new QpidExternalBrokerFactory();

    @Test
    public void forkedBrokerCarriesMessagesUntilShutdownAndStartsAgain() throws Exception {
        QpidBroker broker = factory.newBroker();
        broker.start();
        QpidAdmin admin = factory.newJmsAdmin(broker.getId());
        admin.start(new VenueId("venue1"));
        ActorRef actor = new BasicActorRef("actor1");
        try {
            admin.initSubscriptions(actor);
            MessageConsumer consumer = admin.createSubscriptionToActorTopic(admin.getConsumerSessions(actor).get(broker.getId()), actor);
            Session session = admin.getProducerSession(actor);
            admin.createProducerToActorTopic(session, actor).send(session.createObjectMessage("forked"));
            assertEquals("forked", admin.getMessagePayload(consumer.receive(5000)));
        } finally {
            admin.kill();
            broker.shutdown();
        }
        // The loop polls every 100 ms, up to 100 times (about 10 s), because the port may stay
        // held for a while after shutdown returns.
        int port = factory.findBrokerPort(broker.getUrl());
        for (int i = 0; i < 100 && !canBind(port); i++) {
            Thread.sleep(100);
        }
        assertTrue("forked broker still listening", canBind(port));

        assertFalse(broker.isStarted());
        // A new broker from the factory gets the same URL, which shows that shutdown gave the port
        // back to the factory's scan.
        assertEquals(broker.getUrl(), factory.newBroker().getUrl());
        broker.start();
        // The same broker object can be started again, after which its port can no longer be
        // bound.
        assertFalse("forked broker not restarted", canBind(port));
        broker.shutdown();
    }

    @Test
    public void startFailsWithChildOutputWhenBrokerCannotStart() throws Exception {
        // Port 0 lets the system pick a free port, which this socket then holds so the broker
        // cannot bind it. The -1 passed below asks for no JMX port.
        ServerSocket taken = new ServerSocket(0);
        try {
            factory.newBroker(taken.getLocalPort(), -1).start();
            fail("broker started on a taken port");
        } catch (RuntimeException e) {
            // The failure must be a RuntimeException whose message starts with the fixed prefix
            // and includes text from the broker's own output.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to start Qpid broker: "));
            assertTrue(e.getMessage(), e.getMessage().contains("BRK-1001"));
        } finally {
            taken.close();
        }
    }

    /**
     * A port counts as free when a server socket can bind it and be closed again.
     */
    private static boolean canBind(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
