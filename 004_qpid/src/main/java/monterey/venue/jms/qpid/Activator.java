/*
 * When the bundle starts, it registers one QpidAdmin service for each ActorMigrationMode value.
 * Each admin is built with its mode's name under the key actor.migration.mode and published under
 * both the JmsAdmin and QpidAdmin interface names, with broker-type and actor-migration-mode
 * service properties. The admins are kept in a shared list so that stop can close each one and
 * then empty the list.
 */
package monterey.venue.jms.qpid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator
{
    public static final String QPID_SERVICE = "monterey.venue.qpid";

    private static final Logger LOG = new LoggerFactory().getLogger(QPID_SERVICE);

    private ServiceRegistration registration;
    private final Collection<JmsAdmin> admins = new ArrayList<JmsAdmin>();

    public void start(final BundleContext context) throws Exception
    {
        LOG.info("Started %s bundle (version %s)", context.getBundle().getSymbolicName(), context.getBundle().getVersion());

        // one admin service per actor migration mode
        for (ActorMigrationMode mode : ActorMigrationMode.values())
        {
            final JmsAdmin admin = new QpidAdmin(Collections.singletonMap("actor.migration.mode", mode.name()));
            admins.add(admin);
            // Consumers can tell the services apart by filtering on the properties, for example
            // broker-type=qpid together with actor-migration-mode set to one mode's name.
            registration = context.registerService(new String[] { JmsAdmin.class.getName(), QpidAdmin.class.getName() }, admin,
                    newDictionary("qpid", mode));
        }
    }

    public void stop(final BundleContext context) throws Exception
    {
        LOG.info("Stopped %s bundle (version %s)", context.getBundle().getSymbolicName(), context.getBundle().getVersion());
        registration.unregister();
        for (final JmsAdmin admin : admins)
        {
            admin.close();
        }
        // Clearing after closing keeps a later stop from closing admins from an earlier start a
        // second time.
        admins.clear();
    }

    private Dictionary newDictionary(final String brokerType, final ActorMigrationMode migrationMode)
    {
        final Map result = new HashMap();
        result.put("broker-type", brokerType);
        result.put("actor-migration-mode", migrationMode.name());
        // The map is copied into a Hashtable because registerService takes its properties as a
        // Dictionary.
        return new Hashtable(result);
    }
}
