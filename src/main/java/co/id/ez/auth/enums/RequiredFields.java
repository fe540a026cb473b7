package co.id.ez.auth.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Deskripsi :</p>
 * <i> Enumrator of Required Field </i>
 * 
 * <hr color="#039be5">
 *
 */
public enum RequiredFields
{
	BASIC_AUTH (Fields.client_id, Fields.secret_key, Fields.user_id, Fields.password, Fields.module_id),
	AUTH_V2 (Fields.client_id, Fields.date, Fields.user_id, Fields.password, Fields.module_id, Fields.signature,
			Fields.body, Fields.token),
	PROFILE (Fields.client_id, Fields.user_id),
	PROFILEV2 (Fields.client_id, Fields.user_id, Fields.signature),
	SIGNON (Fields.client_id, Fields.user_id, Fields.password),
	SIGNOFF (Fields.client_id, Fields.user_id, Fields.password, Fields.token),
	VALIDATE_TOKEN (Fields.client_id, Fields.user_id, Fields.token);
	
	/**
	 * List of Fields
	 */
	
	private final List<String> fields;
	
	/**
	 * Constructor
	 * <br>
	 * set fields
	 * </br>
	 */
	private RequiredFields( Fields ... fields)
	{
		// Keeps the names as strings in declaration order, matching the JSON keys defined by
		// Fields.
		this.fields = new ArrayList<>();
		for (Fields field : fields)
			this.fields.add(field.name());
	}
	
	/**
	 * get Fields
	 * <br>
	 * @return list of fields
	 * </br>
	 */
	public List<String> getFields() 
	{
		// Returns the enum's own mutable list, so a caller that modifies it changes the
		// requirement for every later request.
		return fields;
	}
}
