/*
 * A web console plugin under the label "knxaccess" whose page body is a fixed HTML template, read
 * once per instance and printed unchanged on every request, with one stylesheet reference.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.webconsole;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

/**
 * The KNX access web console plugin. It renders a static page read from a template.
 */
class Plugin extends SimpleWebConsolePlugin {
    private static final String		  LABEL		= "knxaccess";
    private static final String		  TITLE		= "%pluginTitle";
    private static final String[]		  CSS_REFS	= { "/knxaccess/res/knxAccess/knxaccess.css" };

    /**
     * This is an instance field, so every new Plugin, one per registration in Activator, reads the
     * template again during construction.
     */
    private final String			  TEMPLATE	= readTemplateFile("/res/knxAccess/knxaccess.html");

    /**
     * Create new plugin servlet that writes its static content on each request.
     */
    Plugin() {
	super(LABEL, TITLE, CSS_REFS);
    }

    /**
     * Write the template content.
     */
    protected final void renderContent(HttpServletRequest request, HttpServletResponse response) throws IOException {
	// The template is printed exactly as read, with no substitution from the request.
	response.getWriter().print(TEMPLATE);
    }
}
