package co.id.ez.auth.handler;

import co.id.ez.auth.enums.Fields;
import co.id.ez.auth.enums.RequiredFields;
import co.id.ez.auth.resource.AuthHandler;
import co.id.ez.auth.util.TokenGenerator;
import co.id.ez.system.core.etc.EncryptionService;
import co.id.ez.system.core.ex.ServiceException;
import co.id.ez.system.core.log.LogService;
import co.id.ez.system.core.rc.RC;

import org.json.JSONObject;

/**
 * <h2>
 * SignOn
 * </h2>
 *
 * 
 *
 */
public class SignOn extends AuthV2
{

	@Override
	public RequiredFields getRequiredField(JSONObject pMessage) 
	{	
		return RequiredFields.SIGNON;
	}
		
	@Override
	public String getHandlerName() 
	{
		return "SIGNON"; 
	}
	
	@Override
	public JSONObject performHandler(JSONObject pMessage) 
	{
		/* Get credential data user, then validate and compare against request body data*/
		JSONObject tMitraCred = authController.getCredentialV2(pMessage);			
		String tToken = validateCredentialV2(pMessage, tMitraCred);
				
		pMessage.put("user", tMitraCred.getString("user_name"));
		pMessage.put("role", tMitraCred.getString("role"));
		pMessage.put("token", tToken);
		pMessage.put("rc", "0000");
		pMessage.put("rcm", "SUCCESS");
		
		return pMessage;
	}
	
	@Override
	public String validateCredentialV2(JSONObject pMessage, JSONObject pCredData) 
	{	
		/* last step of validation is generate a token and record the session */
		LogService.getInstance(this).trace().log("("+corelation_id+") Before validate credential");
		// Mitra and block checks run before the password check, so a blocked user's failures are
		// not counted again.
		validateActiveMitra(pCredData);
		validateBlockedUser(pCredData);
			
		/**
		 * get user credential data
		 * <ul>
		 * 	<li>cred_access is the digest key of user credential data</li>
		 * 	<li>mitra_access is the encrypted key of the mitra</li>
		 * 	<li>cred_id is the id of the user credential</li>
		 * 	<li>ntrial is the number of failed login trials</li>
		 * 	<li>id is the mitra id</li>
		 * </ul>
		 */
		
		String tValidate = pCredData.getString("cred_access");		
		String tKey = EncryptionService.encryptor().decrypt
				(EncryptionService.encryptor().Base64Decrypt(pCredData.getString("mitra_access")), AuthHandler.serviceKey);		
		String tUId = EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.user_id.name()));
		String tPass = EncryptionService.encryptor().decrypt
				(EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.password.name())), AuthHandler.serviceKey);
		String tEncPass = EncryptionService.encryptor().Base64Encrypt(EncryptionService.encryptor().encrypt(tPass, tKey));
		String tClientID = pMessage.getString(Fields.client_id.name());			
		String tMitraID = pCredData.get("id").toString(); 
		String tCredID = pCredData.get("cred_id").toString();
		// This is the stored count before this attempt; the local increment mirrors the database
		// update, e.g. stored 1 gives 2 (warning), stored 2 gives 3 (blocked).
		int nTrial = pCredData.getInt("ntrial");
		
		/**
		 * if digest key(validate) does not match the given key(tKey)
		 * then user gave a wrong user credential and nTrial is increased by 1 */						
		if(!EncryptionService.encryptor().validateKey(tValidate, tKey, new String[]{tClientID, tUId, tEncPass}))
		{
			authController.updateFailedNTrialUser(tCredID);
			nTrial++;
			String tMessage = "User atau password salah!";
			
			// Exactly the second failure adds a warning; from the third on, the account is blocked
			// and the message is replaced.
			if (nTrial == 2)
			{
				tMessage = tMessage
						.concat("\nakses anda akan diblokir jika tidak memasukan user dan password dengan benar");
			}
			if(nTrial >= 3)
			{
				authController.updateBlockedUser(tCredID);
				tMessage = "Akses diblok!\n Anda telah mencapai batas maksimum percobaan login";
			}
			
			/* remove cache from cache service provider */
			authController.removeValueFromCacheService("SESSION-"+tClientID+tUId);
			throw new ServiceException(RC.ERROR_INVALID_KEY, tMessage);
		}
		LogService.getInstance(this).trace().log("("+corelation_id+") After validate credential (Success)");
		
		/* if multi login/ force logout requested by user after login succes */
		boolean isForceLogout = pMessage.has(Fields.relogin.name()) 
				&& pMessage.getBoolean(Fields.relogin.name());
		return createSession(tUId, tClientID, tMitraID, tCredID, isForceLogout);
	}
	

	
	
	private String createSession(String pUserID, String pClientID, String pID, String pCredID, boolean isForceLogout)
	{
		LogService.getInstance(this).trace().log("("+corelation_id+") Before create session user");
		// The capacity limit applies only without relogin; a relogin bypasses it but is
		// rate-limited per credential.
		if(!isForceLogout && !authController.isCanCreateNewSession(pID))
		{
			throw new ServiceException(RC.ERROR_ACCOUNT_ALREADY_SIGNED_ON, "Jumlah user melebihi maksimal!");
		}
		
		if(isForceLogout && authController.isRepeatRelogin(pID, pCredID))
		{
			throw new ServiceException(RC.ERROR_INVALID_ACCESS_TIME, "Anda sudah login. tunggu beberapa saat lagi untuk mencoba lagi!");
		}
		
		// Without relogin, an existing session is rejected so the client can ask the user whether
		// to continue here.
		if(!isForceLogout && authController.isHaveActiveSession(pID, pCredID))
		{
			throw new ServiceException(RC.ERROR_ACCOUNT_ALREADY_SIGNED_ON, "User aktif di perangkat lain!\nLanjutkan di perangkat ini?");
		}
		
		String tToken = TokenGenerator.generate(pUserID, pClientID);		
		
		// The session is stored before the success is recorded; if either call fails, no token is
		// returned.
		authController.insertSessionUser(pID, pCredID, tToken);
		authController.updateSuccessUserLogin(pCredID);
		LogService.getInstance(this).trace().log("("+corelation_id+") After create session user (success)");
		
		return tToken;
	}
}
