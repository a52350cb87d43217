/*
 * Builds actors that are HTTP servlets: each call looks up the OSGi HttpService through the
 * injected bundle context, loads and instantiates the servlet class named by the spec's type, and
 * registers it under the spec's configured context path. setBundleContext must be called before
 * newInstance.
 */
package monterey.actor.factory.servlet;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;
import monterey.actor.factory.osgi.OsgiFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class ServletFactory implements OsgiFactory {

    public static final String SERVLET = "servlet";
    
    /**
     * Specifies the URL-context path of the servlet.
     */
    public static final String CONTEXT_PATH = "context";

    private BundleContext context;

    @Override
    public Actor newInstance(final ActorSpec specification) {
        try {
            Map<String,? extends Object> config = specification.getConfiguration();
            ServiceReference ref = context.getServiceReference(HttpService.class.getName());
            if (ref == null) throw new IllegalArgumentException("HttpService not found");
            HttpService service = (HttpService) context.getService(ref);
            // The type must name an HttpServlet subclass with a no-argument constructor that also
            // implements Actor, for the cast on return.
            Class<? extends HttpServlet> actorClass = (Class<? extends HttpServlet>) Class.forName(specification.getType());
            HttpServlet servlet = actorClass.newInstance();
            // named by actor id, as the HttpService may refuse two servlets of one name (by default its class)
            Hashtable<String, String> initParams = new Hashtable<String, String>(ImmutableMap.of("servlet-name", specification.getId()));
            // The path is read from the configuration under the "context" key; the null
            // HttpContext leaves the service to use its default.
            service.registerServlet((String) config.get(CONTEXT_PATH), servlet, initParams, null);
            return (Actor) servlet;
        } catch (Exception e) {
            // Checked failures, such as class not found or registration errors, are rethrown
            // unchecked; runtime exceptions pass unchanged.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    @Override
    public String getDisplayName() {
        return "HTTP Servlet Java Actor";
    }

    @Override
    public String getDescription() {
        return "Creates a Java Actor acting as an HTTP Servlet using the OSGi HttpService";
    }

}
