/*
 * Checks an existing session token without asking for a password. performHandler loads the
 * credential data, and validateCredentialV2 runs the active-mitra and blocked-user checks. It then
 * passes the mitra id, credential id and token to validateTokenRequest, which is the only token
 * check made here.
 */
package co.id.ez.auth.handler;

import co.id.ez.auth.enums.RequiredFields;
import co.id.ez.system.core.log.LogService;

import org.json.JSONObject;

/**
 * <h2>
 * Validate Token
 * </h2>
 *
 * 
 *
 */
public class ValidateToken extends AuthV2 
{

	@Override
	public RequiredFields getRequiredField(JSONObject pMessage) 
	{
		return RequiredFields.VALIDATE_TOKEN;
	}

	@Override
	public String getHandlerName() 
	{
		return "VALIDATE_TOKEN";
	}

	@Override
	public JSONObject performHandler(JSONObject pMessage) 
	{
		JSONObject tMitraCred = authController.getCredentialV2(pMessage);
		validateCredentialV2(pMessage, tMitraCred);
		
		pMessage.put("rc", "0000");
		pMessage.put("rcm", "SUCCESS");
		
		return pMessage;
	}

	@Override
	public String validateCredentialV2(JSONObject pMessage, JSONObject pCredData) 
	{
		LogService.getInstance(this).trace().log("("+corelation_id+") Before validate credential");
		validateActiveMitra(pCredData);
		validateBlockedUser(pCredData);
		
		String tMitraID = pCredData.get("id").toString();				
		String tToken = pMessage.getString("token");
		String tCredID = pCredData.get("cred_id").toString();
		
		validateTokenRequest(tMitraID, tCredID, tToken);
		LogService.getInstance(this).trace().log("("+corelation_id+") After validate credential (Success)");
		
		// The null return is never read, because performHandler discards the value.
		return null;
	}
	
}
