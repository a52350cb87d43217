/*
 * Provides the Qpid side of the venue's JMS admin. configure reads credentials and a prefetch
 * limit from the property map. newConnectionFactory builds an AMQP 0-10 factory from a broker URL,
 * and the two connection methods open connections on that factory and start them with the stored
 * credentials. The actor migration mode, held by the base class, picks between plain topics with
 * durable subscribers and address-syntax destinations with ordinary consumers. The prefetch is
 * read when a factory is built, so a later configure does not change factories already made.
 */
package monterey.venue.jms.qpid;

import com.google.common.base.Throwables;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.AbstractJmsAdmin;
import monterey.venue.jms.spi.JmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

import org.apache.qpid.client.AMQAnyDestination;
import org.apache.qpid.client.AMQConnectionFactory;
import org.apache.qpid.messaging.Address;
import org.apache.qpid.url.URLSyntaxException;

public class QpidAdmin extends AbstractJmsAdmin
{

    public static final String QPID_USERNAME = "qpid.username";
    public static final String QPID_PASSWORD = "qpid.password";
    public static final String QPID_MAX_PREFETCH = "qpid.maxprefetch";

    private static final String DEFAULT_USERNAME = "guest";
    private static final String DEFAULT_PASSWORD = "guest";

    private String username = DEFAULT_USERNAME;
    private String password = DEFAULT_PASSWORD;
    /**
     * Default prefetch, kept unless configure finds qpid.maxprefetch.
     */
    private int maxPrefetch = 500;

    public QpidAdmin()
    {
        super();
    }

    public QpidAdmin(final Map properties)
    {
        super(properties);
    }

    @Override
    public void configure(final Map properties)
    {
        super.configure(properties);

        // credentials are only overridden when both are given
        if (properties.containsKey(QPID_USERNAME) && properties.containsKey(QPID_PASSWORD))
        {
            // Values become strings by concatenation, so a non-String value is stored through its
            // toString and a null value becomes the text "null".
            username = properties.get(QPID_USERNAME) + "";
            password = properties.get(QPID_PASSWORD) + "";
        }

        if (properties.containsKey(QPID_MAX_PREFETCH))
        {
            // parseInt throws NumberFormatException on non-numeric text; "250" sets the prefetch
            // to 250.
            maxPrefetch = Integer.parseInt(properties.get(QPID_MAX_PREFETCH) + "");
        }
    }

    @Override
    public ConnectionFactory newConnectionFactory(final String brokerUrl)
    {
        assertNotKilled();
        // System properties are JVM-wide, so each call overwrites them for the whole process, not
        // only for this factory.
        System.setProperty("qpid.amqp.version", "0-10");
        System.setProperty("qpid.dest_syntax", "ADDR");
        System.setProperty("max_prefetch", Integer.toString(maxPrefetch));
        try
        {
            // The URL must already carry a query part, since the option is appended with '&'; with
            // maxPrefetch 500, the result of qpidUrl(...) gains &max_prefetch='500' at its end.
            return new AMQConnectionFactory(String.format("%s&max_prefetch='%d'", brokerUrl, maxPrefetch));
        }
        catch (URLSyntaxException use)
        {
            // The checked syntax error is rethrown unchecked, wrapped in a RuntimeException.
            throw Throwables.propagate(use);
        }
    }

    @Override
    protected JmsNaming newNaming(final VenueId venueId)
    {
        return new QpidJmsNaming(actorMigrationMode, venueId);
    }

    @Override
    protected Topic doLookupTopic(final Session session, final String rawName) throws JMSException
    {
        // Durable mode uses the session's own topic; every other mode parses the raw name as a
        // Qpid address.
        if (actorMigrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION)
        {
            return session.createTopic(rawName);
        }
        else
        {
            try
            {
                // Any parse failure surfaces as an unchecked exception through propagate.
                return new AMQAnyDestination(Address.parse(rawName));
            }
            catch (Exception e)
            {
                throw Throwables.propagate(e);
            }
        }
    }

    @Override
    public MessageConsumer createSubscriptionToActorTopic(final Session session, final ActorRef actorRef)
            throws JMSException
    {
        assertNotKilled();
        // The name comes from the naming the base class holds, and doLookupTopic shapes it by the
        // same migration mode used below.
        final Topic topic = doLookupTopic(session, getNaming().toJmsConsumerTopicName(actorRef));

        // durable subscription named after the actor in durable-subscription mode
        if (actorMigrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION)
        {
            // The actor id is the subscription name, so a later subscriber with the same client id
            // and actor id resumes the same durable subscription.
            return session.createDurableSubscriber(topic, actorRef.getId());
        }
        else
        {
            return session.createConsumer(topic);
        }
    }

    @Override
    public Connection newDurableConnection(final ConnectionFactory factory, final String clientId) throws JMSException
    {
        assertNotKilled();
        // Throws ClassCastException for a factory not built as an AMQConnectionFactory.
        final AMQConnectionFactory qpidFactory = (AMQConnectionFactory) factory;
        final Connection connection = qpidFactory.createConnection(username, password, clientId);
        // Started before return, so consumers made on it receive messages at once.
        connection.start();
        return connection;
    }

    @Override
    public Connection newTransientConnection(final ConnectionFactory factory) throws JMSException
    {
        assertNotKilled();
        final AMQConnectionFactory qpidFactory = (AMQConnectionFactory) factory;
        // No client id is given, so this connection is meant for non-durable use.
        final Connection connection = qpidFactory.createConnection(username, password, null);
        connection.start();
        return connection;
    }

    @Override
    public String getMessageDestination(final Message msg) throws JMSException
    {
        // expects an address-style destination
        final AMQAnyDestination destination = (AMQAnyDestination) msg.getJMSDestination();
        // Returns the subject part of the address as the destination name.
        return destination.getSubject();
    }

}
