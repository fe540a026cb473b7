/*
 * Base for the request handlers. handleRequest parses the JSON body, checks that every field named
 * by getRequiredField is present, runs performHandler and returns its object as a 200 JSON
 * response. Failures come back through answer as the request echoed with rc and rcm. A
 * ServiceException keeps its code, malformed JSON or bad Base64 or ciphertext gives
 * ERROR_INVALID_MESSAGE, and anything else gives ERROR_OTHERS.
 */
package co.id.ez.auth.resource;

import co.id.ez.auth.controller.AuthController;
import co.id.ez.auth.enums.RequiredFields;
import co.id.ez.system.core.ex.ServiceException;
import co.id.ez.system.core.log.LogService;
import co.id.ez.system.core.rc.RC;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>
 * Auth Handler
 * </h2>
 * <i>Base of every handler: parses the request, checks its required fields, runs performHandler and answers JSON</i>
 *
 */
public abstract class AuthHandler
{
	/** Key under which the password and each mitra key travel encrypted */
	public static String serviceKey = System.getProperty("auth.service.key", "sample-service-key");

	/**
	 * One controller per handler, but the credential cache inside AuthController is static and
	 * shared.
	 */
	protected AuthController authController = new AuthController();
	/**
	 * Fixed when the handler is made, so every request through the same instance logs under the
	 * same id.
	 */
	protected String corelation_id = UUID.randomUUID().toString();

	public abstract JSONObject performHandler(JSONObject pMessage);

	public abstract RequiredFields getRequiredField(JSONObject pMessage);

	public abstract String getHandlerName();

	public Response handleRequest(String pBodyMessage)
	{
		LogService.getInstance(this).trace().log("("+corelation_id+") "+getHandlerName()+" request: "+pBodyMessage);
		JSONObject tMessage = new JSONObject();
		Response tResponse;
		try
		{
			// If parsing fails, tMessage is still the empty object, so the error answer carries
			// only rc and rcm.
			tMessage = new JSONObject(pBodyMessage);
			// A variable that never changes, for the lambda below, which can't capture the
			// reassigned tMessage.
			JSONObject tRequest = tMessage;
			// Missing fields are listed in the order getFields returns them, for example "Missing
			// field [date, module_id, body, token]".
			List<String> tMissing = getRequiredField(tRequest).getFields().stream()
					.filter(tField -> !tRequest.has(tField)).collect(Collectors.toList());
			if (!tMissing.isEmpty())
			{
				throw new ServiceException(RC.ERROR_INVALID_MESSAGE, "Missing field "+tMissing);
			}
			tResponse = Response.ok(performHandler(tRequest).toString(), MediaType.APPLICATION_JSON).build();
		}
		catch (ServiceException e)
		{
			tResponse = answer(tMessage, e);
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException covers failed Base64 decoding and EncryptionService's
			// wrapped cipher errors, so a badly encoded field counts as a bad message.
			tResponse = answer(tMessage, new ServiceException(RC.ERROR_INVALID_MESSAGE, "Invalid request: "+e.getMessage()));
		}
		catch (RuntimeException e)
		{
			// Only unexpected failures are logged with their detail; the caller sees "General
			// error".
			LogService.getInstance(this).trace().log("("+corelation_id+") Failure: "+e);
			tResponse = answer(tMessage, new ServiceException(RC.ERROR_OTHERS, "General error"));
		}
		LogService.getInstance(this).trace().log("("+corelation_id+") "+getHandlerName()+" response: "+tResponse.getEntity());
		return tResponse;
	}

	/** The refusal: the request with rc and rcm, 500 for a database failure and 400 otherwise */
	public static Response answer(JSONObject pMessage, ServiceException pException)
	{
		// Changes and sends the given object itself.
		pMessage.put("rc", pException.getRC().getCode());
		pMessage.put("rcm", pException.getMessage());
		// Only ERROR_DATABASE is 500; every refusal, including signature and token failures, is
		// 400.
		return Response.status(pException.getRC() == RC.ERROR_DATABASE ? 500 : 400)
				.entity(pMessage.toString()).type(MediaType.APPLICATION_JSON).build();
	}
}
