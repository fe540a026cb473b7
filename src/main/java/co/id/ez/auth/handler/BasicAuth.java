package co.id.ez.auth.handler;

import co.id.ez.auth.enums.Fields;
import co.id.ez.auth.enums.RequiredFields;

import org.json.JSONObject;

/**
 * <h2>
 * Basic Auth
 * </h2>
 * <i>Validates a request that carries the mitra key itself as secret_key</i>
 *
 */
public class BasicAuth extends AuthV2
{
	@Override
	public RequiredFields getRequiredField(JSONObject pMessage)
	{
		return RequiredFields.BASIC_AUTH;
	}

	@Override
	public String getHandlerName()
	{
		return "BASIC_AUTH";
	}

	@Override
	public void validateCredential(JSONObject pMessage, JSONObject pCredData)
	{
		// Only the access check runs: secret_key stands in for the mitra key, and no signature or
		// session token is needed.
		validateAccess(pMessage, pCredData, pMessage.getString(Fields.secret_key.name()));
	}
}
