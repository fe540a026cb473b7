/*
 * JAX-RS resource that maps five POST paths to auth handlers. Each call builds a new handler and
 * passes it the raw request body through handleRequest. The headers are accepted but never read.
 */
package co.id.ez.auth.plugin;

import co.id.ez.auth.controller.AuthController;
import co.id.ez.auth.enums.Fields;
import co.id.ez.auth.handler.AuthV2;
import co.id.ez.auth.handler.BasicAuth;
import co.id.ez.auth.handler.BasicProfile;
import co.id.ez.auth.handler.ProfileV2;
import co.id.ez.auth.handler.SignOff;
import co.id.ez.auth.handler.SignOn;
import co.id.ez.auth.handler.ValidateToken;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

/**
 * <strong>
 * AuthPlugin.
 * Resource for layanan Authentication
 * </strong>
 * <br>
 *
 * 
 *
 */
@Path("")
public class AuthPlugin 
{

	@Produces("application/json")
	@POST
	@Path("/api/auth/validate") 
	public Response validate(String pBodyMessage, @Context HttpHeaders pHeaders )
	{
		// The text "signature" may appear anywhere in the lowercased body, in a key or a value, to
		// select AuthV2. For example, {"note":"SIGNATURE"} routes to AuthV2, and a body without
		// that word goes to BasicAuth.
		if(pBodyMessage.toLowerCase().contains(Fields.signature.name()))
			return new AuthV2().handleRequest(pBodyMessage);
		else
			return new BasicAuth().handleRequest(pBodyMessage);
	}
	
	@Produces("application/json")
	@POST
	@Path("/api/auth/profile") 
	public Response profile(String pBodyMessage, @Context HttpHeaders pHeaders )
	{
		// Profile requests use the same substring rule to choose between ProfileV2 and
		// BasicProfile.
		if(pBodyMessage.toLowerCase().contains(Fields.signature.name()))
			return new ProfileV2().handleRequest(pBodyMessage);
		else
			return new BasicProfile().handleRequest(pBodyMessage);
	}
	
	@Produces("application/json")
	@POST
	@Path("/api/auth/signoff") 
	public Response signOff(String pBodyMessage, @Context HttpHeaders pHeaders )
	{
		return new SignOff().handleRequest(pBodyMessage);
	}
	
	@Produces("application/json")
	@POST
	@Path("/api/auth/signon") 
	public Response signOn(String pBodyMessage, @Context HttpHeaders pHeaders )
	{
		// Only sign-on calls isSystemCutoff, on a new AuthController, before the handler runs. Its
		// result is not used here, so it can stop the request only by throwing.
		new AuthController().isSystemCutoff();
		return new SignOn().handleRequest(pBodyMessage);
	}
	
	@Produces("application/json")
	@POST
	@Path("/api/auth/validate/token") 
	public Response validateToken(String pBodyMessage, @Context HttpHeaders pHeaders )
	{
		return new ValidateToken().handleRequest(pBodyMessage);
	}
}
