/*
 * Tests the bundle activator against a mocked BundleContext. Each test stubs service lookups and
 * drives start, stop or serviceChanged, then checks whether the Felix web console page servlet is
 * registered or unregistered. The mocks are created per test instance, so stubbing does not carry
 * between tests. Failed registrations are expected to reach the bundle's Log, which goes to a
 * tracked LogService when one is present and to stderr otherwise.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.webconsole;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Scanner;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;

/**
 * Runs {@link Activator} on a mocked bundle context, one test a job of the bundle.
 */
public class ActivatorTest {
    private final BundleContext	  bc		= mock(BundleContext.class);
    private final ServiceRegistration registration = mock(ServiceRegistration.class);
    private final Activator	  activator	= new Activator();

    public ActivatorTest() {
	// The stub uses the matchers inside registerPlugin, so any servlet registration returns the
	// mocked registration instead of null.
	when(registerPlugin(bc)).thenReturn(registration);
	Bundle bundle = mock(Bundle.class);
	when(bundle.getHeaders()).thenReturn(new Hashtable());
	when(bc.getBundle()).thenReturn(bundle);
    }

    private static ServiceRegistration registerPlugin(BundleContext context) {
	// Returns only matchers, so the same call works for stubbing and for verifying.
	return context.registerService(eq(Servlet.class), any(Servlet.class), any(Dictionary.class));
    }

    private static ServiceReference reference(String objectClass, String pid) {
	ServiceReference reference = mock(ServiceReference.class);
	when(reference.getProperty("objectClass")).thenReturn(new String[] { objectClass });
	when(reference.getProperty("service.pid")).thenReturn(pid);
	return reference;
    }

    private void startWith(ServiceReference... references) throws Exception {
	// The stubbed filter must match the activator's query exactly, or the mock returns null.
	// Returning null with no references follows the BundleContext convention for no match.
	when(bc.getServiceReferences((String) null, "(|(objectClass=" + HttpService.class.getName() + ")(service.pid=KNXAccess))"))
		.thenReturn(references.length == 0 ? null : references);
	activator.start(bc);
    }

    @Test
    public void startPublishesThePageWithTheTemplate() throws Exception {
	startWith(reference(HttpService.class.getName(), null));
	ArgumentCaptor<Servlet> servlet = ArgumentCaptor.forClass(Servlet.class);
	ArgumentCaptor<Dictionary> properties = ArgumentCaptor.forClass(Dictionary.class);
	verify(bc).registerService(eq(Servlet.class), servlet.capture(), properties.capture());
	assertEquals("knxaccess", properties.getValue().get("felix.webconsole.label"));

	StringWriter content = new StringWriter();
	HttpServletResponse response = mock(HttpServletResponse.class);
	when(response.getWriter()).thenReturn(new PrintWriter(content));
	((Plugin) servlet.getValue()).renderContent(null, response);
	// Using the \A delimiter makes next() read the whole resource as one token.
	Scanner template = new Scanner(getClass().getResourceAsStream("/res/knxAccess/knxaccess.html"), "UTF-8").useDelimiter("\\A");
	assertEquals(template.next(), content.toString());
    }

    @Test
    public void pageFollowsOnlyTheHeldHttpService() throws Exception {
	ServiceReference http = reference(HttpService.class.getName(), null);
	ServiceReference knxAccess = reference("com.zalnoren.KnxAccess", "KNXAccess");
	startWith();
	// A KnxAccess event alone is expected to publish nothing.
	activator.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, knxAccess));
	registerPlugin(verify(bc, never()));

	activator.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, http));
	ServiceReference secondHttp = reference(HttpService.class.getName(), null);
	activator.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, secondHttp));
	// verify(bc) means exactly once, so the second HttpService must not register the page again.
	registerPlugin(verify(bc));
	activator.serviceChanged(new ServiceEvent(ServiceEvent.UNREGISTERING, secondHttp));
	activator.serviceChanged(new ServiceEvent(ServiceEvent.UNREGISTERING, knxAccess));
	// Losing the second HttpService or KnxAccess leaves the page in place; only losing the first,
	// held HttpService unpublishes it.
	verify(registration, never()).unregister();

	activator.serviceChanged(new ServiceEvent(ServiceEvent.UNREGISTERING, http));
	verify(registration).unregister();
    }

    @Test
    public void stopUnpublishesThePageAndReleasesListeners() throws Exception {
	startWith(reference(HttpService.class.getName(), null));
	activator.stop(bc);
	verify(registration).unregister();
	verify(bc).removeServiceListener(activator);
	// the log's tracker listener
	verify(bc).removeServiceListener(argThat(listener -> listener != activator));
    }

    @Test
    public void failedRegistrationIsLoggedToTheLogService() throws Exception {
	IllegalStateException failure = new IllegalStateException("refused");
	when(registerPlugin(bc)).thenThrow(failure);
	ServiceReference logReference = reference(LogService.class.getName(), null);
	LogService logService = mock(LogService.class);
	// The Log's ServiceTracker finds the log service through this lookup, so Log.error forwards to
	// the mock.
	when(bc.getServiceReferences(LogService.class.getName(), null)).thenReturn(new ServiceReference[] { logReference });
	when(bc.getService(logReference)).thenReturn(logService);
	startWith(reference(HttpService.class.getName(), null));
	// Log.error passes a null message through unchanged.
	verify(logService).log(LogService.LOG_ERROR, null, failure);
    }

    @Test
    public void failedRegistrationGoesToStderrWithoutLogService() throws Exception {
	when(registerPlugin(bc)).thenThrow(new IllegalStateException("refused"));
	PrintStream stderr = System.err;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// The autoflush stream makes the printed stack trace land in the buffer.
	System.setErr(new PrintStream(printed, true));
	try {
	    startWith(reference(HttpService.class.getName(), null));
	} finally {
	    System.setErr(stderr);
	}
	// printStackTrace begins with the exception's toString, which ends with
	// "IllegalStateException: refused".
	assertTrue(printed.toString().contains("IllegalStateException: refused"));
    }
}
