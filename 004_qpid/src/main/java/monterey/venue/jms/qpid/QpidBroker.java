/*
 * Runs an embedded Qpid broker. The nested factory makes brokers for a given AMQP port and JMX
 * port, and each broker's constructor fills BrokerOptions, makes a temporary home holding config
 * and password files copied from classpath resources, and may add a plugin jar. start launches the
 * broker once with those options, and shutdown stops it and releases the ports; a shared started
 * flag guards both. qpidUrl builds the client URL that QpidAdmin later extends with its prefetch
 * option.
 */
package monterey.venue.jms.qpid;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import monterey.venue.jms.spi.AbstractBroker;
import monterey.venue.management.ActorMigrationMode;

import org.apache.qpid.client.AMQConnectionURL;
import org.apache.qpid.jms.BrokerDetails;
import org.apache.qpid.server.Broker;
import org.apache.qpid.server.BrokerOptions;
import org.apache.qpid.server.ProtocolExclusion;

public class QpidBroker extends AbstractBroker<QpidBroker, QpidAdmin>
{

    public static final String QPID_URL_FMT = "amqp://guest:guest@/%s?brokerlist='tcp://%s:%d?tcp_nodelay='true''";
    public static final String PLUGIN_JAR_KEY = "qpid.plugin.jar";

    public static String qpidUrl(final String virtualHost, final String brokerAddress, final int amqpPort)
    {
        return String.format(QPID_URL_FMT, virtualHost, brokerAddress, amqpPort);
    }

    public static class QpidBrokerFactory extends AbstractBrokerFactory<QpidBroker, QpidAdmin>
    {
        public QpidBrokerFactory()
        {
            this(ImmutableMap.<String, String> of());
        }

        public QpidBrokerFactory(final Map<String, String> properties)
        {
            super(5672, 1099, properties);
        }

        @Override
        public QpidBroker newBroker(final int port, final int jmxPort) throws Exception
        {
            final QpidBroker result = new QpidBroker(this, port, jmxPort, properties);
            addBroker(result);
            return result;
        }

        @Override
        public QpidAdmin newEmptyJmsAdmin()
        {
            // The admin gets the same property map, so qpid.* keys configure both broker and
            // client side.
            return new QpidAdmin(properties);
        }

        @Override
        public int findBrokerPort(final String url) throws Exception
        {
            final AMQConnectionURL connectionURL = new AMQConnectionURL(url);
            // Only the first entry of the URL's broker list is read.
            final BrokerDetails details = connectionURL.getBrokerDetails(0);
            return details.getPort();
        }
    }

    private Broker broker;
    private BrokerOptions options = new BrokerOptions();

    public QpidBroker(final QpidBrokerFactory factory, final int port, final int jmxPort, final Map<String, String> properties) throws Exception
    {
        super(factory, port, jmxPort, properties);
        options.addPort(port);
        // AMQP 0-8, 0-9 and 0-9-1 are shut off on this port, which fits the 0-10 protocol
        // QpidAdmin sets for its clients.
        options.addExcludedPort(ProtocolExclusion.v0_8, port);
        options.addExcludedPort(ProtocolExclusion.v0_9, port);
        options.addExcludedPort(ProtocolExclusion.v0_9_1, port);
        // Binds to every network interface.
        options.setBind("*");

        //turn on jmx if we have a jmx port
        if (jmxPort != -1)
        {
            // A jmxPort of -1 means no JMX; otherwise the connector server sits 100 above the
            // registry, so 1099 gives 1199.
            options.setJmxPortRegistryServer(jmxPort);
            options.setJmxPortConnectorServer(jmxPort + 100);
        }

        // configure qpid's homedir where it's looking for the auth passwd file and the config.xml
        final File tmp = Files.createTempDir();
        final File config = new File(tmp,"config.xml");
        final File passwd = new File(tmp,"passwd");
        // Picks config-jmx.xml when a JMX port is set and config-default.xml otherwise; Guava's
        // getResource throws if the resource is not on the classpath.
        Resources.copy(Resources.getResource(String.format("config-%s.xml", jmxPort != -1? "jmx" : "default")), Files.newOutputStreamSupplier(config).getOutput());
        Resources.copy(Resources.getResource("passwd"), Files.newOutputStreamSupplier(passwd).getOutput());
        // QPID_HOME is JVM-wide, so each broker built later in the same process points it at its
        // own temp dir.
        System.setProperty("QPID_HOME", tmp.getPath());

        options.setConfigFile(config.getPath());

        // install the appropriate plugin jar into qpid
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
        {

            // A missing key becomes an empty path rather than null.
            final File source = new File(Strings.nullToEmpty(properties.get(PLUGIN_JAR_KEY)));
            if (source.exists())
            {
                // The jar goes into lib under the temp home, keeping its file name.
                final File plugin = new File(tmp.getPath() + "/lib", source.getName());
                Files.createParentDirs(plugin);
                Files.copy(source, plugin);
            }
        }

        // Only created here; startup with the options happens in start.
        broker = new Broker();
    }

    @Override
    public String getUrl()
    {
        // Host and virtual host are both localhost, so the URL suits clients on the same machine.
        return qpidUrl("localhost", "localhost", port);
    }

    @Override
    public void shutdown() throws Exception
    {
        // compareAndSet makes shutdown a no-op unless started, and the finally releases the ports
        // even if the broker's shutdown throws.
        if (started.compareAndSet(true, false))
        {
            try
            {
                broker.shutdown();
            }
            finally
            {
                releasePorts();
            }
        }
    }

    @Override
    public void start() throws Exception
    {
        // The flag is set before startup, so two concurrent calls cannot both start the broker; a
        // second call throws.
        if (started.compareAndSet(false, true))
        {
            broker.startup(options);
        }
        else
        {
            throw new IllegalStateException("Broker already started");
        }
    }

}
