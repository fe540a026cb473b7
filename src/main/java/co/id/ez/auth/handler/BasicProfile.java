package co.id.ez.auth.handler;

import co.id.ez.auth.enums.RequiredFields;

import org.json.JSONObject;

/**
 * <h2>
 * Basic Profile
 * </h2>
 * <i>The profile of ProfileV2, asked for without a signature</i>
 *
 */
public class BasicProfile extends ProfileV2
{
	@Override
	public RequiredFields getRequiredField(JSONObject pMessage)
	{
		// Only the required field set differs from ProfileV2.
		return RequiredFields.PROFILE;
	}
}
