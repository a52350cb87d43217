/*
 * Bundle activator that creates a VenueService when the bundle starts, publishes it in the service
 * registry under both the ManagedService and VenueService interface names, and shuts it down when
 * the bundle stops. The service PID attached at registration is what lets Configuration Admin
 * route the configuration stored for that PID into VenueService.updated(), where the venue is
 * actually built.
 */
package monterey.venue.osgi;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;

public class Activator implements BundleActivator {

    public static final String VENUE_SERVICE_PID = "monterey.venue.service";

    private static final Logger LOG = new LoggerFactory().getLogger(VENUE_SERVICE_PID);

    private VenueService service;

    public Activator() {}

    @Override
    public void start(BundleContext context) throws Exception {
        service = new VenueService(context);
        service.start();
        context.registerService(
                new String[] { ManagedService.class.getName(), VenueService.class.getName() },
                service,
                new Hashtable<String, Object>(getProperties()));
        LOG.info("Started %s bundle (version %s)",
                context.getBundle().getSymbolicName(),
                context.getBundle().getVersion());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("Stopped %s bundle (version %s)",
                context.getBundle().getSymbolicName(),
                context.getBundle().getVersion());
        service.shutdown();
    }

    /**
     * Holds only the service PID; start() copies it into a Hashtable because registerService takes
     * a Dictionary.
     */
    protected Map getProperties() {
        Map result = new HashMap();
        result.put(Constants.SERVICE_PID, VENUE_SERVICE_PID);
        return result;
    }

}
