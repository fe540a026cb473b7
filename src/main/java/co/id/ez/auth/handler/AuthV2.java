/*
 * Handles an AUTH_V2 request by loading the user's credential through AuthController and then
 * checking, in turn: the mitra is active, the user isn't blocked, the password matches
 * cred_access, the signature matches under the mitra key, and the token names a live session. Each
 * check throws a ServiceException with its own code, so the first failure decides the answer. On
 * success the request itself comes back with rc 0000. The checks are split into methods that a
 * subclass such as BasicAuth overrides or reuses.
 */
package co.id.ez.auth.handler;

import co.id.ez.auth.enums.Fields;
import co.id.ez.auth.enums.RequiredFields;
import co.id.ez.auth.resource.AuthHandler;
import co.id.ez.system.core.etc.EncryptionService;
import co.id.ez.system.core.ex.ServiceException;
import co.id.ez.system.core.rc.RC;

import org.json.JSONObject;

/**
 * <h2>
 * Auth V2
 * </h2>
 * <i>Validates a request signed with the mitra key, for a user holding a live session</i>
 *
 */
public class AuthV2 extends AuthHandler
{
	@Override
	public RequiredFields getRequiredField(JSONObject pMessage)
	{
		return RequiredFields.AUTH_V2;
	}

	@Override
	public String getHandlerName()
	{
		return "AUTH_V2";
	}

	@Override
	public JSONObject performHandler(JSONObject pMessage)
	{
		JSONObject tMitraCred = authController.getCredentialV2(pMessage);
		validateCredential(pMessage, tMitraCred);

		// The answer is the request object with rc and rcm added, so every field sent comes back.
		pMessage.put("rc", "0000");
		pMessage.put("rcm", "SUCCESS");

		return pMessage;
	}

	public void validateCredential(JSONObject pMessage, JSONObject pCredData)
	{
		// Status and block flag are checked before any decryption, so a blocked user gets 0103
		// whatever the password or token.
		validateActiveMitra(pCredData);
		validateBlockedUser(pCredData);
		String tKey = validateCredentialV2(pMessage, pCredData);

		/* the signature covers the other AUTH_V2 fields in their declared order */
		String[] tParts = RequiredFields.AUTH_V2.getFields().stream()
				.filter(tField -> !tField.equals(Fields.signature.name()))
				.map(tField -> pMessage.get(tField).toString()).toArray(String[]::new);
		// Each field is signed by its JSON text as sent, so user_id and password are signed still
		// encoded. The key is the mitra key from validateCredentialV2, and any changed field gives
		// 0105.
		if (!EncryptionService.encryptor().validateKey(pMessage.getString(Fields.signature.name()), tKey, tParts))
		{
			throw new ServiceException(RC.ERROR_INVALID_SIGNATURE, "Invalid signature");
		}
		// id is the internal mitra key from the credential query, not the client_id that was sent.
		validateTokenRequest(pCredData.get("id").toString(), pCredData.get("cred_id").toString(),
				pMessage.getString(Fields.token.name()));
	}

	/** Checks the user and password against cred_access and returns the mitra key */
	public String validateCredentialV2(JSONObject pMessage, JSONObject pCredData)
	{
		// mitra_access is stored as Base64 of the AES text under serviceKey, so it is Base64
		// decoded and then decrypted to get the mitra key.
		String tKey = EncryptionService.encryptor().decrypt
				(EncryptionService.encryptor().Base64Decrypt(pCredData.getString("mitra_access")), AuthHandler.serviceKey);
		validateAccess(pMessage, pCredData, tKey);
		return tKey;
	}

	/** cred_access must be the digest under pKey of (client id, decoded user id, password re-encrypted with pKey) */
	protected void validateAccess(JSONObject pMessage, JSONObject pCredData, String pKey)
	{
		String tClientID = pMessage.getString(Fields.client_id.name());
		String tUId = EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.user_id.name()));
		// The password arrives encrypted under serviceKey and Base64 encoded; it is opened here.
		// It is then encrypted again under pKey. This AES runs in ECB mode, so the same text and
		// key always give the same output, and "pass" under "key" reproduces the value that went
		// into the stored digest.
		String tPass = EncryptionService.encryptor().decrypt
				(EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.password.name())), AuthHandler.serviceKey);
		String tEncPass = EncryptionService.encryptor().Base64Encrypt(EncryptionService.encryptor().encrypt(tPass, pKey));
		// A wrong password, user id or key all give 0101, the same code as an unknown user.
		if (!EncryptionService.encryptor().validateKey(pCredData.getString("cred_access"), pKey, tClientID, tUId, tEncPass))
		{
			throw new ServiceException(RC.ERROR_UNREGISTERED_PARTNER_CENTRAL, "Invalid access client ["+tClientID+"]");
		}
	}

	protected void validateActiveMitra(JSONObject pCredData)
	{
		// status is the mitra's flag from the query, not cred_status.
		if (!pCredData.getBoolean("status"))
		{
			throw new ServiceException(RC.ERROR_INACTIVE_MITRA, "Mitra ["+pCredData.getString("mitra_id")+"] tidak aktif");
		}
	}

	protected void validateBlockedUser(JSONObject pCredData)
	{
		if (pCredData.getBoolean("blocked"))
		{
			throw new ServiceException(RC.ERROR_BLOCKED_USER, "Akses diblok!");
		}
	}

	protected void validateTokenRequest(String pID, String pCredID, String pToken)
	{
		if (!authController.isValidSession(pID, pCredID, pToken))
		{
			// A token that matches no session row of this mitra and credential gives 0106.
			throw new ServiceException(RC.ERROR_INACTIVE_OTP, "the token you are using is invalid");
		}
	}
}
