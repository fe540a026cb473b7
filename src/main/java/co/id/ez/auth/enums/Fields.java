package co.id.ez.auth.enums;

/**
 * Enumration of Fields
 * <br>
 *
 * 
 *
 */
public enum Fields
{
	/**
	 * Constant names serve as JSON request keys through name(); AuthPlugin matches signature in
	 * lowercase.
	 */
	client_id,
	secret_key,
	user_id,
	password,
	module_id,
	path,
	product,
	date,
	signature,
	body,
	relogin,
	token
}
