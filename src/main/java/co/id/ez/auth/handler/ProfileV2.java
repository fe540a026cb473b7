package co.id.ez.auth.handler;

import co.id.ez.auth.enums.RequiredFields;

import org.json.JSONObject;

/**
 * <block>
 * <h2>Profile V2</h2>
 * <hr color="#039be5">
 * <p><strong>Deskripsi :</strong></p>
 * <i>Class ProfileV2 untuk mengelola perolehan data profile user; data credential sensitif dihapus sebelum dikirim sebagai detail</i>
 *
 * </block>
 *
 */

public class ProfileV2 extends AuthV2
{
	@Override
	public RequiredFields getRequiredField(JSONObject pMessage) 
	{	
		return RequiredFields.PROFILEV2;
	}

	@Override
	public void validateCredential(JSONObject pRequest, JSONObject pCredData) 
	{
		// Strips credential, status and trial-count entries so they are not sent in detail;
		// pCredData is modified in place.
		pCredData.remove("cred_access");
		pCredData.remove("mitra_id");
		pCredData.remove("cred_id");
		pCredData.remove("blocked");
		pCredData.remove("ntrial");
		pCredData.remove("cred_status");
		pRequest.put("detail", pCredData);
	}
}
