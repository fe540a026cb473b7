/* Stand-in for the maker's core library (not served): the response codes that this service answers. */
package co.id.ez.system.core.rc;

public enum RC
{
	ERROR_INVALID_MESSAGE ("0030"),
	ERROR_DATABASE ("0005"),
	ERROR_OTHERS ("0099"),
	ERROR_UNREGISTERED_PARTNER_CENTRAL ("0101"),
	ERROR_INACTIVE_MITRA ("0102"),
	ERROR_BLOCKED_USER ("0103"),
	ERROR_INVALID_KEY ("0104"),
	ERROR_INVALID_SIGNATURE ("0105"),
	ERROR_INACTIVE_OTP ("0106"),
	ERROR_ACCOUNT_ALREADY_SIGNED_ON ("0107"),
	ERROR_INVALID_ACCESS_TIME ("0108"),
	ERROR_SYSTEM_CUTOFF ("0109");

	private final String code;

	private RC(String pCode)
	{
		code = pCode;
	}

	public String getCode()
	{
		return code;
	}
}
