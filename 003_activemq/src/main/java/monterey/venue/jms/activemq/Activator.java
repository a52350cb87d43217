/*
 * OSGi bundle activator that, on start, creates an ActiveMqAdmin configured for
 * durable-subscription actor migration and publishes it as a service under both the JmsAdmin and
 * ActiveMqAdmin names. Stop withdraws the service and then closes the admin, so stop expects start
 * to have set the registration.
 */
package monterey.venue.jms.activemq;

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

public class Activator implements BundleActivator {

	public static final String ACTIVEMQ_SERVICE = "monterey.venue.activemq";
	
	private final static Logger LOG = new LoggerFactory().getLogger(ACTIVEMQ_SERVICE);
	
	private JmsAdmin admin;
	private ServiceRegistration registration;
	
	@Override
	public void start(BundleContext context) throws Exception {
		LOG.info("Started %s bundle (version %s)", 
				context.getBundle().getSymbolicName(),
				context.getBundle().getVersion());
		
		admin = new ActiveMqAdmin(
				Collections.singletonMap(
						"actor.migration.mode",
						ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name()));
		// The service properties repeat the migration mode given in the admin's own config map,
		// letting service lookups select by broker type and mode.
		registration = context.registerService(
				new String[]{JmsAdmin.class.getName(), ActiveMqAdmin.class.getName()},
				admin,			
				newDictionary("activemq", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION));
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		LOG.info("Stopped %s bundle (version %s)", 
				context.getBundle().getSymbolicName(),
				context.getBundle().getVersion());
		
		// Unregistering before close keeps new lookups from obtaining an admin that is being shut
		// down.
		registration.unregister();
		if(admin != null) admin.close();
	}

	/**
	 * registerService takes a Dictionary, so the map is copied into a Hashtable; these keys are
	 * hyphenated, unlike the dotted config key passed to the admin.
	 */
	private Dictionary newDictionary(String brokerType, ActorMigrationMode migrationMode) {
		Map result = new HashMap();
		result.put("broker-type", brokerType);
		result.put("actor-migration-mode", migrationMode.name());
		
		return new Hashtable(result);
	}
}
