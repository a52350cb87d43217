/*
 * Runs the Qpid broker in a separate JVM. start forks this class's main on the current classpath,
 * passing the port, JMX port, migration mode and plugin jar path, then reads the child's standard
 * output until a ready line or an ERROR: line appears. In the child, main rebuilds an in-process
 * QpidBroker from those arguments and starts it, printing ERROR: and exiting on failure. shutdown
 * destroys the child and releases the ports. The superclass constructor still builds the temp home
 * and options in the parent JVM.
 */
package monterey.venue.jms.qpid;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class QpidExternalBroker extends QpidBroker
{

    public static class QpidExternalBrokerFactory extends QpidBrokerFactory
    {
        @Override
        public QpidBroker newBroker(final int port, final int jmxPort) throws Exception
        {
            // The factory returns external brokers, so start forks a process instead of starting
            // in-process.
            final QpidBroker result = new QpidExternalBroker(this, port, jmxPort, properties);
            addBroker(result);
            return result;
        }
    }

    private Process process;

    public QpidExternalBroker(final QpidExternalBrokerFactory factory, final int port, final int jmxPort, final Map<String, String> properties)
            throws Exception
    {
        super(factory, port, jmxPort, properties);
    }

    @Override
    public void start() throws Exception
    {
        if (started.compareAndSet(false, true))
        {
            // Arguments must keep the order main reads them: port, JMX port, mode name, plugin
            // path; a null plugin path is passed as an empty string.
            final String[] command = new String[]{"java", "-cp", System.getProperty("java.class.path"), this.getClass().getName(),
                    Integer.toString(port), Integer.toString(jmxPort), actorMigrationMode.name(),
                    Strings.nullToEmpty(properties.get(PLUGIN_JAR_KEY))};
            LOG.debug("Forking Qpid broker, using this command: " + Joiner.on(" ").join(command));
            process = Runtime.getRuntime().exec(command);

            // wait until the forked broker reports it is ready or fails
            BufferedReader processOutput = null;
            boolean ready = false;
            try
            {
                processOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                final StringBuilder alldata = new StringBuilder();
                String data;
                // Stops at the first matching line; if the stream ends first, as when the child
                // exits, ready stays false.
                while ((data = processOutput.readLine()) != null)
                {
                    alldata.append(data + "\n");
                    if (data.startsWith("ERROR:"))
                    {
                        break;
                    }
                    else if (data.contains("qpid.message.broker.ready"))
                    {
                        ready = true;
                        break;
                    }
                }
                if (!ready)
                {
                    // The message carries every line read so far, including the ERROR: line.
                    throw new RuntimeException("Failed to start Qpid broker: " + alldata);
                }
            }
            catch (Exception ex)
            {
                LOG.error("Problem starting Qpid broker: ", ex);
                throw ex;
            }
            finally
            {
                if (processOutput != null)
                {
                    // Closing the reader ends reading of the child's output once start returns.
                    processOutput.close();
                }
            }
        }
    }

    @Override
    public void shutdown() throws Exception
    {
        // Does nothing unless a process was forked and the broker is marked started; ports are
        // released even if destroy throws.
        if (process != null && started.compareAndSet(true, false))
        {
            try
            {
                process.destroy();
            }
            finally
            {
                releasePorts();
            }
        }
    }

    public static void main(final String[] argv) throws Exception
    {
        // Argument order follows the command built in start.
        final int port = Integer.parseInt(argv[0]);
        final int jmxPort = Integer.parseInt(argv[1]);
        // Only these two properties reach the child; other entries of the parent's map are not
        // passed on.
        final Map<String, String> properties = ImmutableMap.<String, String> builder().put("actor.migration.mode", argv[2]).put(PLUGIN_JAR_KEY, argv[3])
                .build();

        LOG.debug("Starting broker on ports " + port + " + " + jmxPort);

        final QpidBrokerFactory factory = new QpidBrokerFactory(properties);
        // A plain QpidBroker, so start here starts the broker in this JVM rather than forking
        // again.
        final QpidBroker broker = factory.newBroker(port, jmxPort);
        try
        {
            broker.start();
        }
        catch (Exception e)
        {
            // the forking broker waits for this line, or the broker's ready line
            System.out.println("ERROR: " + e);
            // The parent's reader sees the ERROR: line and stops waiting.
            System.exit(1);
        }
    }
}
