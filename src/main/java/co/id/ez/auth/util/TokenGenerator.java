package co.id.ez.auth.util;

import java.util.UUID;

/**
 * <h2>
 * Token Generator
 * </h2>
 * <i>A session token: the two ids with a random part that can't be guessed</i>
 *
 */
public class TokenGenerator
{
	public static String generate(String pUserID, String pClientID)
	{
		// The client id comes first: generate("u", "M1") gives "M1.u." followed by a random UUID.
		return pClientID+"."+pUserID+"."+UUID.randomUUID();
	}
}
