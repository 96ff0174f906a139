/*
 * Publishes a KNX access page in the web console while an HTTP service is available, tracking
 * services through a single OSGi service listener. Services matching either the HttpService class
 * or the service PID "KNXAccess" are found once at start, then followed through REGISTERED and
 * UNREGISTERING events. The first reference of each kind is kept in a field. Whenever an HTTP
 * reference is held, addingService registers the Plugin unless it is already registered, and losing
 * that exact reference unregisters it. Stop releases both references, removes the listener and
 * closes the log.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.webconsole;

import com.zalnoren.util.ref.Log;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * The service being consumed by the bundle. On start a service listener waits for {@link #SERVICE_FILTER} services
 * and the web console plugin is registered while the HTTP service is available.
 */
public class Activator implements BundleActivator, ServiceListener {
    /**
     * The class is resolved while Activator is initialized, so if HttpService is not visible to
     * this bundle, loading Activator fails with NoClassDefFoundError.
     */
    private static final String	HTTP_CLASS		= HttpService.class.getName();
    private static final String	KNX_ACCESS_PID		= "KNXAccess";
    /**
     * An LDAP OR filter that matches services registered under the HTTP class or carrying
     * service.pid=KNXAccess. The initial lookup and the listener share it, so both see the same
     * set of services.
     */
    private static final String	SERVICE_FILTER		= new StringBuffer()
							      .append("(|")
							      .append("(objectClass=").append(HTTP_CLASS).append(")")
							      .append("(").append(Constants.SERVICE_PID).append('=')
							      .append(KNX_ACCESS_PID).append(")")
							      .append(")")
							      .toString();
    private BundleContext              bc;
    /**
     * The first matching reference of each kind; removedService compares against these by
     * identity.
     */
    private ServiceReference           refHttp;
    private ServiceReference           refKnxAccess;
    /**
     * Stays null while no plugin is registered.
     */
    private SimpleWebConsolePlugin     webConsolePlugin;
    private Log                        log;

    /**
     * Lauch a service listener that will listen for usefull services. If matching service is already registered try
     * consuming it directly.
     */
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        this.log = new Log(this.bc);
        // The listener is added before the lookup, so a service registered in between is not missed.
        this.bc.addServiceListener(this, SERVICE_FILTER);
        // inner initialization
        ServiceReference[] serviceReferences = bc.getServiceReferences(null, SERVICE_FILTER);
        for (int i = 0; serviceReferences != null && i < serviceReferences.length; i++) {
    	addingService(serviceReferences[i]);
        }
    }

    /**
     * Remove all services and all listeners.
     */
    public void stop(BundleContext context) throws Exception {
        // Either field may already be null here. That is harmless, because unregisterServlet does
        // nothing when no plugin is registered.
        removedService(refHttp);
        removedService(refKnxAccess);
        this.bc.removeServiceListener(this);
        this.log.close();
        this.log = null;
        this.bc = null;
    }

    /**
     * Lazily initialize the servlet if a service is available, or release it on service loss.
     */
    public synchronized void serviceChanged(ServiceEvent event) {
	// Event types other than these two, such as MODIFIED, are ignored.
	switch (event.getType()) {
	case ServiceEvent.REGISTERED: {
	    addingService(event.getServiceReference());
	} break;
	case ServiceEvent.UNREGISTERING: {
	    removedService(event.getServiceReference());
	} break;
	}
    }

    /**
     * Include new service into our model. Register the servlet whenever the http service is available.
     */
    private final void addingService(ServiceReference reference) {
	// Only the first HTTP reference is kept; later ones are ignored while it is held.
	if (this.refHttp == null && isService(reference, HTTP_CLASS)) {
	    this.refHttp = reference;
	}
	// One reference can fill both roles if it is both an HTTP service and carries the KNXAccess
	// PID.
	if (refKnxAccess == null && KNX_ACCESS_PID.equals(reference.getProperty(Constants.SERVICE_PID))) {
	    refKnxAccess = reference;
	}
	// Registration depends only on the HTTP reference, not on the KNX access reference.
	if (this.refHttp != null) {
	    registerServlet();
	}
    }

    /**
     * Remove service from the model. Deinitialize the servlet if a service has gone away.
     */
    private final void removedService(ServiceReference reference) {
	boolean
	    update = false;
	
	// Only the departure of the held HTTP reference triggers unregistration.
	if (reference == refHttp) {
	    refHttp = null;
	    update = true;
	}
	if (reference == refKnxAccess) {
	    refKnxAccess = null;
	}
	if (update) {
	    unregisterServlet();
	}
    }

    /**
     * Register the plugin with the web console, unless it is already registered.
     */
    private final synchronized void registerServlet() {
	try {
	    // Any Throwable is logged rather than thrown, so a failing registration leaves
	    // webConsolePlugin unchanged and does not abort start or the event callback.
	    if (webConsolePlugin == null) {
		webConsolePlugin = new Plugin().register(bc);
	    }
	} catch (Throwable e) {
	    log.error(null, e);
	}
    }

    /**
     * Unregister the plugin from the web console, if it is registered.
     */
    private final synchronized void unregisterServlet() {
	if (webConsolePlugin != null) {
	    webConsolePlugin.unregister();
	    // Clearing the field makes a repeated call a no-op.
	    webConsolePlugin = null;
	}
    }

    /**
     * Checks whether a service registered under <code>reference</code> can be cosnumed as <code>serviceName</code> .
     * 
     * @param reference
     *            the service reference representing the service that will be checked.
     * @param serviceName
     *            the full class name of the service that is wanted.
     * @return whether the service under this <code>reference</code> can be consumed as the wanted <code>serviceName</code>
     */
    private static final boolean isService(ServiceReference reference, String serviceName) {
        // The framework stores objectClass as a String array of every interface name the service
        // was registered under.
        String[] property = (String[]) reference.getProperty(Constants.OBJECTCLASS);
        for (String className : property) {
            if (serviceName.equals(className)) {
                return true;
            }
        }
        return false;
    }
}
