/*
 * Drives AuthPlugin's signOn, validateToken, signOff, validate and profile against a live
 * PostgreSQL database and reads rc, rcm and HTTP status from the JSON they return. The schema
 * auth_test is rebuilt once per class from schema.sql. Each test gets a new mitra, so sessions,
 * trial counts and cached credentials from other tests don't interfere. Requests are encoded the
 * way AuthController and AuthV2 decode them, with mitra key "key" and password "pass", and
 * signatures use the same HMAC helper the handlers check.
 */
package co.id.ez.auth.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.id.ez.auth.resource.AuthHandler;
import co.id.ez.system.core.etc.EncryptionService;
import co.id.ez.system.core.ex.ServiceException;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs through AuthPlugin's own methods, on PostgreSQL in the schema auth_test */
public class AuthPluginTest
{
	static final EncryptionService ENC = EncryptionService.encryptor();
	/**
	 * Static, so the mitra names M1, M2 and so on stay unique across all tests of one run against
	 * the shared schema.
	 */
	static int seq;
	final AuthPlugin plugin = new AuthPlugin();
	String client;

	@BeforeClass
	public static void loadSchema() throws Exception
	{
		// Set before any query, since AuthController.execute reads auth.db.url on each call.
		System.setProperty("auth.db.url", "jdbc:postgresql://localhost:5432/test?currentSchema=auth_test");
		sql("DROP SCHEMA IF EXISTS auth_test CASCADE; CREATE SCHEMA auth_test");
		sql(new String(AuthPluginTest.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
	}

	@Before
	public void newMitra() throws Exception
	{
		// Cleared first so a cutoff left by one test can't refuse sign-on in the next.
		System.clearProperty("auth.cutoff");
		client = "M" + ++seq;
		// max_user 2, room for the sessions a test opens.
		addUser("u", 2);
	}

	static void sql(String pSql, Object... pParams) throws Exception
	{
		try (Connection tConn = DriverManager.getConnection(System.getProperty("auth.db.url"), "postgres", "");
				PreparedStatement tStmt = tConn.prepareStatement(pSql))
		{
			for (int i = 0; i < pParams.length; i++)
				tStmt.setObject(i + 1, pParams[i]);
			tStmt.execute();
		}
	}

	/** A user whose password is "pass", of the mitra client with the key "key" */
	void addUser(String pUser, int pMaxUser) throws Exception
	{
		// ON CONFLICT DO NOTHING lets a second user join an existing mitra, which keeps its first
		// max_user. mitra_access is built exactly as validateCredentialV2 takes it apart.
		sql("INSERT INTO mitra (mitra_id, mitra_access, max_user) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", client,
				ENC.Base64Encrypt(ENC.encrypt("key", AuthHandler.serviceKey)), pMaxUser);
		// cred_access is the digest validateAccess recomputes: client, user and Base64 of "pass"
		// encrypted under "key", all keyed by "key".
		sql("INSERT INTO credential (id_mitra, user_id, user_name, role, cred_access) SELECT id, ?, 'Name', 'admin', ?"
				+ " FROM mitra WHERE mitra_id = ?", pUser,
				ENC.generateKey("key", client, pUser, ENC.Base64Encrypt(ENC.encrypt("pass", "key"))), client);
	}

	JSONObject req(String pUser, String pPassword)
	{
		// user_id is plain Base64; password is encrypted under serviceKey and then Base64 encoded.
		return new JSONObject().put("client_id", client).put("user_id", ENC.Base64Encrypt(pUser))
				.put("password", ENC.Base64Encrypt(ENC.encrypt(pPassword, AuthHandler.serviceKey)));
	}

	static JSONObject answer(Response pResponse)
	{
		// Adds the HTTP status into the body so tests can assert on it alongside rc.
		return new JSONObject((String) pResponse.getEntity()).put("status", pResponse.getStatus());
	}

	JSONObject signOn(JSONObject pRequest)
	{
		return answer(plugin.signOn(pRequest.toString(), null));
	}

	String token()
	{
		return signOn(req("u", "pass")).getString("token");
	}

	String validateToken(String pToken)
	{
		// Sends an empty password; the tests show the token check still answers 0000.
		return answer(plugin.validateToken(req("u", "").put("token", pToken).toString(), null)).getString("rc");
	}

	String signOff(String pPassword, String pToken)
	{
		return answer(plugin.signOff(req("u", pPassword).put("token", pToken).toString(), null)).getString("rc");
	}

	String validate(JSONObject pRequest)
	{
		return answer(plugin.validate(pRequest.toString(), null)).getString("rc");
	}

	JSONObject signed(String pToken)
	{
		JSONObject tRequest = req("u", "pass").put("date", "d").put("module_id", "m").put("body", "b").put("token", pToken);
		// Parts in the order client_id, date, user_id, password, module_id, body, token, with
		// user_id and password still encoded, all keyed by the mitra key "key".
		return tRequest.put("signature", ENC.generateKey("key", client, "d", tRequest.getString("user_id"),
				tRequest.getString("password"), "m", "b", pToken));
	}

	@Test
	public void signOnGivesTokenThatValidates()
	{
		JSONObject tAnswer = signOn(req("u", "pass"));
		assertEquals("Name", tAnswer.getString("user"));
		assertEquals("admin", tAnswer.getString("role"));
		assertEquals("0000", validateToken(tAnswer.getString("token")));
		// Any change to the token breaks the session match, giving 0106.
		assertEquals("0106", validateToken(tAnswer.getString("token") + "x"));
	}

	@Test
	public void signOffEndsSessionOnlyWithRightPassword()
	{
		String tToken = token();
		// A wrong password is refused with 0101 and leaves the session usable.
		assertEquals("0101", signOff("bad", tToken));
		assertEquals("0000", validateToken(tToken));
		assertEquals("0000", signOff("pass", tToken));
		assertEquals("0106", validateToken(tToken));
		// Once the session is gone, signing off again fails at the token check.
		assertEquals("0106", signOff("pass", tToken));
	}

	@Test
	public void validateWithSignatureAndWithSecretKey()
	{
		assertEquals("0000", validate(signed(token())));
		// secret_key carries the mitra key itself, so no signature or token is needed.
		assertEquals("0000", validate(req("u", "pass").put("secret_key", "key").put("module_id", "m")));
	}

	@Test
	public void profileWithAndWithoutSignature()
	{
		for (JSONObject tRequest : new JSONObject[] {req("u", "").put("signature", "s"), req("u", "")})
		{
			JSONObject tDetail = answer(plugin.profile(tRequest.toString(), null)).getJSONObject("detail");
			assertEquals("Name", tDetail.getString("user_name"));
			// Both request forms get the same detail, without cred_access or ntrial.
			assertFalse(tDetail.has("cred_access") || tDetail.has("ntrial"));
		}
	}

	@Test
	public void validateRefusals()
	{
		String tToken = token();
		assertEquals("0101", validate(req("u", "bad").put("secret_key", "key").put("module_id", "m")));
		assertEquals("0101", validate(req("u", "pass").put("secret_key", "bad").put("module_id", "m")));
		// Changing date after signing leaves every other check passing, so only the signature
		// fails.
		assertEquals("0105", validate(signed(tToken).put("date", "e")));
		// The altered token is signed correctly, so the request reaches the session check and gets
		// 0106 rather than 0105.
		assertEquals("0106", validate(signed(tToken + "x")));
		JSONObject tMissing = answer(plugin.validate(req("u", "pass").put("signature", "s").toString(), null));
		assertEquals(400, tMissing.getInt("status"));
		assertEquals("Missing field [date, module_id, body, token]", tMissing.getString("rcm"));
	}

	@Test
	public void wrongPasswordCountsTrialsThenBlocks()
	{
		assertEquals("User atau password salah!", signOn(req("u", "bad")).getString("rcm"));
		String tToken = token(); // resets the count
		assertEquals("User atau password salah!", signOn(req("u", "bad")).getString("rcm"));
		// After the reset, the second wrong password in a row brings the warning and the third
		// brings the block.
		assertTrue(signOn(req("u", "bad")).getString("rcm").contains("akses anda akan diblokir"));
		assertTrue(signOn(req("u", "bad")).getString("rcm").startsWith("Akses diblok!"));
		assertEquals("0103", signOn(req("u", "pass")).getString("rc"));
		// The token issued before the block is refused with 0103 as well.
		assertEquals("0103", validateToken(tToken));
	}

	@Test
	public void liveSessionReloginAndItsRateLimit()
	{
		String tToken = token();
		// A live session refuses a plain second sign-on.
		assertTrue(signOn(req("u", "pass")).getString("rcm").startsWith("User aktif di perangkat lain!"));
		assertTrue(signOn(req("u", "pass").put("relogin", true)).getString("rcm").startsWith("Anda sudah login"));
		// With 0 seconds no existing session counts as recent, so relogin goes through and
		// replaces the session.
		System.setProperty("auth.relogin.seconds", "0");
		String tNewToken = signOn(req("u", "pass").put("relogin", true)).getString("token");
		System.clearProperty("auth.relogin.seconds");
		// The replaced row holds the new token, so the old one no longer validates.
		assertEquals("0106", validateToken(tToken));
		assertEquals("0000", validateToken(tNewToken));
	}

	@Test
	public void mitraCapacity() throws Exception
	{
		// seq is left as it is; @Before already advanced it, so this name is unique too.
		client = "C" + seq;
		addUser("u", 1);
		addUser("other", 1);
		token();
		// The one session from token() fills max_user 1, so a different user of the same mitra is
		// refused.
		assertEquals("Jumlah user melebihi maksimal!", signOn(req("other", "pass")).getString("rcm"));
	}

	@Test
	public void signOnCutoffWindow()
	{
		// Seconds and nanos are zeroed so LocalTime prints as plain HH:mm for the property.
		LocalTime tNow = LocalTime.now().withSecond(0).withNano(0);
		// At 10:00 this sets 10:02-10:03, a same-day window that hasn't started, so sign-on
		// passes.
		System.setProperty("auth.cutoff", tNow.plusMinutes(2) + "-" + tNow.plusMinutes(3));
		token();
		// past midnight: from three minutes on to two minutes on the next day
		System.setProperty("auth.cutoff", tNow.plusMinutes(3) + "-" + tNow.plusMinutes(2));
		try
		{
			// At 10:00, 10:03-10:02 wraps and covers 10:00, so signOn throws the ServiceException
			// instead of answering.
			token();
			throw new AssertionError("sign-on allowed inside the cutoff");
		}
		catch (ServiceException e)
		{
			assertEquals("0109", e.getRC().getCode());
		}
	}

	@Test
	public void databaseFailureAnswers500()
	{
		// Port 1 refuses connections, so the lookup fails; setProperty returns the old URL for the
		// finally block.
		String tUrl = System.setProperty("auth.db.url", "jdbc:postgresql://localhost:1/test");
		try
		{
			assertEquals(500, answer(plugin.profile(req("u", "").toString(), null)).getInt("status"));
		}
		finally
		{
			System.setProperty("auth.db.url", tUrl);
		}
	}
}
