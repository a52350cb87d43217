/*
 * Starts the venue and ActiveMQ bundles in an embedded Felix framework, captures System.out in a
 * buffer and runs the venue's Karaf shell commands against them. Commands receive their options
 * through reflection, and each run returns only that command's output, which the tests compare
 * with the expected text.
 */
package monterey.venue.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;
import monterey.venue.osgi.Activator;
import monterey.venue.osgi.VenueService;

import org.apache.felix.framework.Felix;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Constants;

public class CommandsTest {

    /** A user's actor factory. */
    public static class TestFactory implements ActorFactory {
        @Override
        public Actor newInstance(ActorSpec specification) {
            return new Actor() {};
        }

        @Override
        public String getDisplayName() {
            return "Test";
        }

        @Override
        public String getDescription() {
            return "Test actors";
        }
    }

    /**
     * Kept so that stopVenue can put the real console back.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Felix felix;
    private Activator venueBundle;
    private VenueService service;

    @Before
    public void startVenue() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        felix = new Felix(config);
        felix.start();
        new monterey.venue.jms.activemq.Activator().start(felix.getBundleContext());
        venueBundle = new Activator();
        venueBundle.start(felix.getBundleContext());
        service = (VenueService) felix.getBundleContext().getService(felix.getBundleContext().getServiceReference(VenueService.class.getName()));
        // Redirected after setup, with autoflush on so that each println reaches the buffer at
        // once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stopVenue() throws Exception {
        System.setOut(console);
        venueBundle.stop(felix.getBundleContext());
        felix.stop();
        felix.waitForStop(5000);
    }

    /**
     * Only the "test" strategy is configured, so "nosuch" is unknown to the venue.
     */
    private void configure() throws Exception {
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("monterey.venue-id", "venue1");
        properties.put("monterey.venue-type", "standalone");
        properties.put("monterey.venue-name", "Venue One");
        properties.put("monterey.broker-type", "activemq");
        properties.put("monterey.actor-migration-mode", "USE_DURABLE_SUBSCRIPTION");
        properties.put("monterey.actor-factory.test", TestFactory.class.getName());
        service.updated(properties);
    }

    /**
     * Arguments alternate field name and value, as in "actorId", "a1", and getDeclaredField sees
     * only fields declared on the command's own class. The buffer is reset first to drop earlier
     * output, and execute is given a null session.
     */
    private String run(OsgiCommandSupport command, Object... arguments) throws Exception {
        command.setBundleContext(felix.getBundleContext());
        for (int i = 0; i < arguments.length; i += 2) {
            Field field = command.getClass().getDeclaredField((String) arguments[i]);
            field.setAccessible(true);
            field.set(command, arguments[i + 1]);
        }
        out.reset();
        command.execute(null);
        return out.toString();
    }

    @Test
    public void newActorIsCreatedListedAndDescribed() throws Exception {
        configure();
        // The configuration list ["k=v"] is echoed as "[k=v]" in the confirmation line.
        assertEquals("Created actor a1 (type my.Type, strategy test, configuration [k=v])\n",
                run(new NewActor(), "actorId", "a1", "strategy", "test", "type", "my.Type", "configuration", Arrays.asList("k=v")));

        String status = run(new VenueStatus());
        assertTrue(status, status.contains("Status: RUNNING\nId: venue1\nName: Venue One\nType: standalone\nBroker: activemq\nActors deployed: 1\n"));
        String list = run(new ListActors());
        assertTrue(list, list.contains(String.format(ListActors.ACTOR_FORMAT, "a1", "a1", "RUNNING", "my.Type")));
        assertTrue(list, list.endsWith("Total 1 Actors\n"));
        String info = run(new ActorInfo(), "actorId", "a1");
        assertTrue(info, info.contains("Type: my.Type\n") && info.contains("k = v\nStatus: RUNNING\n"));

        // Completing the prefix "a" at cursor 1 offers the actor id a1 with a trailing space.
        ActorInfo completer = new ActorInfo();
        completer.setBundleContext(felix.getBundleContext());
        List<String> candidates = new ArrayList<String>();
        completer.complete("a", 1, candidates);
        assertEquals(Arrays.asList("a1 "), candidates);
    }

    @Test
    public void commandsSayWhenThereIsNoVenueNoSuchStrategyOrNoSuchActor() throws Exception {
        // With no venue, the command prints a notice instead of failing. Once the venue is
        // configured, an unknown strategy is reported with the venue's own exception message.
        assertEquals("No venue configured\n", run(new NewActor(), "actorId", "a1", "strategy", "test", "type", "my.Type"));
        configure();
        assertEquals("Actor a1 not created: Unknown actor factory strategy: nosuch\n",
                run(new NewActor(), "actorId", "a1", "strategy", "nosuch", "type", "my.Type"));
        // An empty listing still ends with the total line.
        assertTrue(run(new ListActors()).endsWith("Total 0 Actors\n"));
        assertEquals("Actor a1 not found\n", run(new ActorInfo(), "actorId", "a1"));
    }
}
