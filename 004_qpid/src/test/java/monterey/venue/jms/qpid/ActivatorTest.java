/*
 * Starts an embedded Felix framework and runs the Qpid bundle activator against its context. For
 * every actor migration mode, it checks that exactly one JmsAdmin service is registered and that
 * the service is a QpidAdmin set to that mode.
 */
package monterey.venue.jms.qpid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ActivatorTest {

    @Test
    public void registersOneQpidAdminPerMigrationMode() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // Felix needs a storage directory for its bundle cache, and a new temporary one on each
        // run keeps runs apart.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Felix felix = new Felix(config);
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            Activator activator = new Activator();
            activator.start(context);
            for (ActorMigrationMode mode : ActorMigrationMode.values()) {
                // For USE_DURABLE_SUBSCRIPTION this gives
                // (&(broker-type=qpid)(actor-migration-mode=USE_DURABLE_SUBSCRIPTION)), which is
                // matched against the properties of each registration.
                String filter = String.format("(&(broker-type=qpid)(actor-migration-mode=%s))", mode.name());
                ServiceReference[] refs = context.getServiceReferences(JmsAdmin.class.getName(), filter);
                // OSGi returns null rather than an empty array when nothing matches, so a missing
                // registration fails here on the length read.
                assertEquals(1, refs.length);
                JmsAdmin admin = (JmsAdmin) context.getService(refs[0]);
                assertTrue(admin instanceof QpidAdmin);
                assertEquals(mode, admin.getActorMigrationMode());
            }
            activator.stop(context);
        } finally {
            // The framework is stopped in every case, then the test waits up to 5000 ms for it to
            // finish.
            felix.stop();
            felix.waitForStop(5000);
        }
    }
}
