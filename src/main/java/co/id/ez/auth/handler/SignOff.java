/*
 * Ends a user's session. performHandler loads the stored credential through
 * authController.getCredentialV2, and validateCredentialV2 checks the request against it using the
 * client id, the decoded user id and the re-encrypted password. deleteSession then confirms that
 * the token belongs to that mitra and credential before handing it to destroySessionUser. Every
 * failed check throws ServiceException, so rc 0000 is written only after all steps pass, and the
 * session is touched only after validateKey has succeeded.
 */
package co.id.ez.auth.handler;

import co.id.ez.auth.enums.Fields;
import co.id.ez.auth.enums.RequiredFields;
import co.id.ez.auth.resource.AuthHandler;
import co.id.ez.system.core.etc.EncryptionService;
import co.id.ez.system.core.ex.ServiceException;
import co.id.ez.system.core.log.LogService;
import co.id.ez.system.core.rc.RC;

import org.json.JSONObject;

/**
 * <h2>
 * Sign Off
 * </h2>
 *
 * 
 *
 */
public class SignOff extends AuthV2
{
	@Override
	public JSONObject performHandler(JSONObject pMessage) 
	{
		/* Get credential data user, then validate and compare against request body data*/
		JSONObject tMitraCred = authController.getCredentialV2(pMessage);
		validateCredentialV2(pMessage, tMitraCred);
		
		pMessage.put("rc", "0000");
		pMessage.put("rcm", "SUCCESS");
		
		return pMessage;
	}
	
	@Override
	public String validateCredentialV2(JSONObject pMessage, JSONObject pCredData)
	{
		/* After validation success the session of the given token is removed */
		LogService.getInstance(this).trace().log("("+corelation_id+") Before validate credential");
		String tValidate = pCredData.getString("cred_access");				
		// mitra_access is Base64-decoded and then decrypted with AuthHandler.serviceKey. The
		// resulting mitra key is used both to re-encrypt the password and to check cred_access.
		String tKey = EncryptionService.encryptor().decrypt
				(EncryptionService.encryptor().Base64Decrypt(pCredData.getString("mitra_access")), AuthHandler.serviceKey);
		String tUId = EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.user_id.name()));
		String tPass = EncryptionService.encryptor().decrypt
				(EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.password.name())), AuthHandler.serviceKey);
		// The password is decrypted with serviceKey, encrypted with the mitra key and
		// Base64-encoded. This puts it in the form that validateKey checks against cred_access.
		String tEncPass = EncryptionService.encryptor().Base64Encrypt(EncryptionService.encryptor().encrypt(tPass, tKey));
		String tClientID = pMessage.getString(Fields.client_id.name());					
		String tMitraID = pCredData.get("id").toString(); 
		String tCredID = pCredData.get("cred_id").toString();
		
		LogService.getInstance(this).trace().log("("+corelation_id+") After validate credential (success)");
		// The values go in the order client id, user id, encrypted password, the same order SignOn
		// uses.
		if ( !EncryptionService.encryptor().validateKey(tValidate, tKey, new String[]{tClientID, tUId, tEncPass}))
		{
			throw new ServiceException(RC.ERROR_UNREGISTERED_PARTNER_CENTRAL, "Invalid access client ["+tClientID+"]");
		}
		LogService.getInstance(this).trace().log("("+corelation_id+") After validate credential (Success)");		
		
		/* Removing session user */
		String tToken = pMessage.getString("token");
		deleteSession(tMitraID, tCredID, tToken);
		// performHandler ignores this return value.
		return tKey;
	}
	
	private void deleteSession(String pID, String pCredID, String pToken)
	{
		LogService.getInstance(this).trace().log("("+corelation_id+") Before delete session user");		
		// Because of this check, an unknown or already removed token fails with ERROR_INACTIVE_OTP
		// instead of passing silently.
		if(!authController.isValidSession(pID, pCredID, pToken))
		{
			throw new ServiceException(RC.ERROR_INACTIVE_OTP, "the token you are using is invalid");
		}
		
		authController.destroySessionUser(pID, pCredID, pToken);
		LogService.getInstance(this).trace().log("("+corelation_id+") After delete session user (success)");
	}
	
	@Override
	public RequiredFields getRequiredField(JSONObject pMessage) 
	{	
		return RequiredFields.SIGNOFF;
	}
		
	@Override
	public String getHandlerName() 
	{
		return "SIGNOFF"; 
	}
}
