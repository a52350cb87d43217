/*
 * Runs the venue bundle inside an embedded Felix framework, together with the ActiveMQ JMS bundle
 * and a proxy HttpService, and drives it through VenueService configuration updates. Each test
 * passes a property table to updated and then checks the resulting venue and its MBeans on the
 * platform MBean server. The tests cover the actor lifecycle over JMX proxies, refusal of unknown
 * strategies, factory classes and broker types, rollback when a subscription fails, and servlet
 * registration. Setup starts the JMS bundle and registers the HTTP service before starting the
 * venue bundle, and it fetches the venue service last.
 */
package monterey.venue.osgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;
import monterey.actor.ActorState;
import monterey.actor.factory.ActorFactory;
import monterey.actor.factory.servlet.ServletFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorControllerMBean;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueControllerMBean;
import monterey.venue.management.VenueInboundControl;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.http.HttpService;

public class VenueServiceTest {

    /** A user's servlet actor. */
    public static class TestServlet extends HttpServlet implements Actor {
    }

    /** A user's actor factory. */
    public static class TestFactory implements ActorFactory {
        /**
         * Ignores the spec and makes a new TestServlet each time, which is why a suspended actor's
         * state holds a TestServlet.
         */
        @Override
        public Actor newInstance(ActorSpec specification) {
            return new TestServlet();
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
     * The same platform server that Venue registers into, so its MBeans can be looked up here by
     * name.
     */
    private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    /**
     * Filled by the proxy HttpService, mapping each servlet alias to its servlet object.
     */
    private final Map<String, Object> servlets = new HashMap<String, Object>();
    /**
     * Servlet names taken from each registration's init-parameter dictionary under "servlet-name".
     */
    private final Set<Object> servletNames = new HashSet<Object>();
    private Felix felix;
    private BundleContext context;
    private Activator venueBundle;
    private VenueService service;

    @Before
    public void startBundles() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // Each test gets a fresh temporary storage directory, so no bundle cache carries over from
        // an earlier run.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
        // Starts the ActiveMQ bundle's activator in this framework, which provides the JmsAdmin
        // used when the broker type is "activemq".
        new monterey.venue.jms.activemq.Activator().start(context);
        // Every method on the proxy returns null. Only registerServlet is recorded, reading the
        // alias, servlet and init parameters from its first three arguments.
        context.registerService(HttpService.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpService.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("registerServlet")) {
                            servlets.put((String) args[0], args[1]);
                            servletNames.add(((Dictionary<?, ?>) args[2]).get("servlet-name"));
                        }
                        return null;
                    }
                }), null);
        venueBundle = new Activator();
        venueBundle.start(context);
        // Looked up after the venue bundle has started, because starting it registers the
        // VenueService that this lookup finds.
        service = (VenueService) context.getService(context.getServiceReference(VenueService.class.getName()));
    }

    @After
    public void stopBundles() throws Exception {
        // The venue bundle stops before the framework does, and waitForStop waits at most 5000 ms.
        venueBundle.stop(context);
        felix.stop();
        felix.waitForStop(5000);
    }

    /**
     * Strategies come from "monterey.actor-factory.<strategy>" keys, here "servlet" and "test",
     * which the first test expects back from getActorFactoryStrategies; only the broker type
     * varies between calls.
     */
    private static Hashtable<String, String> configuration(String brokerType) {
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("monterey.venue-id", "venue1");
        properties.put("monterey.venue-type", "standalone");
        properties.put("monterey.venue-name", "Venue One");
        properties.put("monterey.broker-type", brokerType);
        properties.put("monterey.actor-migration-mode", "USE_DURABLE_SUBSCRIPTION");
        properties.put("monterey.actor-factory.servlet", ServletFactory.class.getName());
        properties.put("monterey.actor-factory.test", TestFactory.class.getName());
        properties.put("monterey.jms-admin.jms.connectionPool.size", "2");
        return properties;
    }

    @Test
    public void configurationStartsVenueUntilBundleStops() throws Exception {
        service.updated(configuration("activemq"));
        assertTrue(service.getVenue().isStarted());
        assertEquals("Venue One", service.getVenue().getDisplayName());
        assertEquals(ImmutableMap.of("servlet", ServletFactory.class.getName(), "test", TestFactory.class.getName()),
                service.getActorFactoryStrategies());
        ObjectName venueName = new ObjectName("monterey:type=Venue,id=venue1");
        assertTrue(mbeans.isRegistered(venueName));

        // Stopping the bundle clears the venue and unregisters its MBean; starting it again leaves
        // a running bundle for stopBundles to stop.
        venueBundle.stop(context);
        assertNull(service.getVenue());
        assertFalse(mbeans.isRegistered(venueName));
        venueBundle.start(context);
    }

    @Test
    public void incompleteOrUnknownConfigurationMakesNoVenue() throws Exception {
        Hashtable<String, String> properties = configuration("activemq");
        // Without a migration mode the update makes no venue and throws nothing, whereas an
        // unknown broker type throws IllegalArgumentException naming the type and the mode.
        properties.remove("monterey.actor-migration-mode");
        service.updated(properties);
        assertNull(service.getVenue());

        try {
            service.updated(configuration("nosuchbroker"));
            fail("venue made without a JMS admin");
        } catch (IllegalArgumentException e) {
            assertEquals("Broker type 'nosuchbroker' for mode USE_DURABLE_SUBSCRIPTION not registered", e.getMessage());
        }
        assertNull(service.getVenue());
    }

    @Test
    public void actorsAreManagedOverJmx() throws Exception {
        service.updated(configuration("activemq"));
        VenueInboundControl inbound = service.getInboundControl();
        // A JMX proxy, so these calls go through the MBean server to the venue's registered
        // StandardMBean.
        VenueControllerMBean venue = JMX.newMBeanProxy(mbeans, new ObjectName("monterey:type=Venue,id=venue1"), VenueControllerMBean.class);

        // a1 names its strategy directly. a2 gives only a factory class, which the venue maps back
        // to strategy "test", and its group, artifact and version become the description
        // "g:a:1.0".
        venue.createActor("a1", new ActorSpec(TestServlet.class.getName(), "Actor One").strategy("test"));
        venue.createActor("a2", TestFactory.class.getName(), "g", "a", "1.0", ImmutableMap.of("k", "v"));
        assertTrue(venue.hasActor("a2"));
        assertEquals(2, venue.getActorIds().length);
        ActorSpec spec = inbound.getActorSpec(new BasicActorRef("a2"));
        assertEquals(TestFactory.class.getName(), spec.getType());
        assertEquals("g:a:1.0", spec.getDescription());
        assertEquals(ImmutableMap.of("k", "v"), spec.getConfiguration());

        ActorControllerMBean actor = JMX.newMBeanProxy(mbeans, new ObjectName("monterey:type=Actor,venue=venue1,id=a1"), ActorControllerMBean.class);
        assertEquals("RUNNING", actor.getStatus());
        assertEquals("Actor One", actor.getSpecification().getDisplayName());
        // Suspending returns the actor's state, and the status change is read through the inbound
        // control rather than the MBean.
        ActorState state = actor.suspend();
        assertEquals(ActorStatus.SUSPENDED, inbound.getActorStatus(new BasicActorRef("a1")));
        assertTrue(state.getActor() instanceof TestServlet);
        actor.resume(state);
        assertEquals(ActorStatus.RUNNING, inbound.getActorStatus(new BasicActorRef("a1")));

        // terminate(true) removes the actor entirely: the inbound view returns no spec and the
        // actor's MBean is gone.
        actor.terminate(true);
        assertNull(inbound.getActorSpec(new BasicActorRef("a1")));
        assertFalse(mbeans.isRegistered(new ObjectName("monterey:type=Actor,venue=venue1,id=a1")));

        // The freed id a1 can be used again, and a1's saved state also resumes a new actor, a3,
        // made through the factory-class path, leaving three actors.
        venue.resumeActor("a1", new ActorSpec(TestServlet.class.getName(), "Actor One").strategy("test"), state);
        venue.resumeActor("a3", TestFactory.class.getName(), "g", "a", "1.0", ImmutableMap.<String, String>of(), state);
        assertEquals(ActorStatus.RUNNING, inbound.getActorStatus(new BasicActorRef("a3")));
        assertEquals(3, inbound.getActorIds().size());
    }

    @Test
    public void unknownStrategyOrFactoryClassIsRefused() throws Exception {
        service.updated(configuration("activemq"));
        try {
            // The strategy check rejects "nosuch". The factory-class path fails while the spec is
            // being built, with a message that names the class.
            service.getVenue().createActor("a1", new ActorSpec("x", "x").strategy("nosuch"));
            fail("actor made by an unknown strategy");
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown actor factory strategy: nosuch", e.getMessage());
        }
        try {
            service.getVenue().createActor("a1", "no.such.Factory", "g", "a", "1", ImmutableMap.<String, String>of());
            fail("actor made by an unknown factory class");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no.such.Factory"));
        }
        // Neither refusal leaves an actor behind.
        assertArrayEquals(new String[0], service.getVenue().getActorIds());
    }

    @Test
    public void actorIsNotKeptWhenItsSubscriptionFails() throws Exception {
        service.updated(configuration("activemq"));
        // Binding port 0 and closing the socket yields a local port with nothing listening, so a
        // broker added at that URL makes the actor's subscription setup fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        JmsAdmin admin = (JmsAdmin) context.getService(context.getServiceReference(JmsAdmin.class.getName()));
        admin.addBroker(new BrokerId("tcp://localhost:" + closed.getLocalPort()));
        try {
            service.getVenue().createActor("a1", new ActorSpec("x", "x").strategy("test"));
            fail("actor made without its subscription");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof JMSException);
        }
        // The rollback leaves neither the actor nor its MBean.
        assertFalse(service.getVenue().hasActor("a1"));
        assertFalse(mbeans.isRegistered(new ObjectName("monterey:type=Actor,venue=venue1,id=a1")));
    }

    @Test
    public void servletActorsAreRegisteredWithHttpServiceAtTheirContexts() throws Exception {
        service.updated(configuration("activemq"));
        for (String id : new String[] { "web1", "web2" }) {
            // Each servlet actor's CONTEXT_PATH, "/web1" or "/web2", becomes its alias with the
            // proxy HttpService, and its id becomes the recorded servlet name.
            service.getVenue().createActor(id, new ActorSpec(TestServlet.class.getName(), id)
                    .strategy(ServletFactory.SERVLET).configuration(ImmutableMap.of(ServletFactory.CONTEXT_PATH, "/" + id)));
        }
        assertTrue(servlets.get("/web1") instanceof TestServlet);
        assertTrue(servlets.get("/web2") instanceof TestServlet);
        assertEquals(ImmutableSet.of("web1", "web2"), servletNames);
    }
}
