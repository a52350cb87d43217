/*
 * Base class for venue shell commands, giving them a shared logger and a lookup of the
 * VenueService registered in the OSGi bundle context.
 */
package monterey.venue.command;

import monterey.venue.osgi.VenueService;

import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommandSupport extends OsgiCommandSupport {

    public static final Logger LOG = LoggerFactory.getLogger(CommandSupport.class);

    /**
     * Fetches the VenueService from the bundle context
     */
    protected VenueService getVenueService() throws Exception {
        ServiceReference references[] =
                getBundleContext().getAllServiceReferences(VenueService.class.getName(), null);
        // The lookup succeeds only when exactly one service is registered; none or several throw
        // IllegalArgumentException.
        if (references != null && references.length == 1) {
            return (VenueService) getBundleContext().getService(references[0]);
        } else {
            throw new IllegalArgumentException("Cannot load Venue service");
        }
    }
}
