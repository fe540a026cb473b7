/* Stand-in for the maker's plug-in host (not served): serves AuthPlugin with Jersey's JDK HTTP server. */
package co.id.ez.system.core.host;

import co.id.ez.auth.plugin.AuthPlugin;
import co.id.ez.auth.resource.AuthHandler;
import co.id.ez.system.core.ex.ServiceException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONObject;

public class PluginHost implements ExceptionMapper<ServiceException>
{
	/** A refusal that escapes a resource method, such as the sign-on cutoff, answers as a handler's would. */
	@Override
	public Response toResponse(ServiceException pException)
	{
		return AuthHandler.answer(new JSONObject(), pException);
	}

	public static void main(String[] pArgs)
	{
		URI tUri = URI.create("http://localhost:" + System.getProperty("auth.port", "8080") + "/");
		JdkHttpServerFactory.createHttpServer(tUri, new ResourceConfig(AuthPlugin.class, PluginHost.class));
		System.out.println("AuthPlugin serving at " + tUri);
	}
}
