/*
 * Keeps partner credentials and login sessions in PostgreSQL and caches credential rows in memory.
 * getCredentialV2 joins a credential to its mitra and caches that row. The update methods change
 * the trial count and the block flag, and a successful login evicts that credential's cached copy.
 * The session methods count, insert, check and delete rows of the session table, which holds one
 * row per mitra and credential. Every query goes through execute, which opens its own connection
 * per call and turns each result row into a JSON object.
 */
package co.id.ez.auth.controller;

import co.id.ez.auth.enums.Fields;
import co.id.ez.system.core.etc.EncryptionService;
import co.id.ez.system.core.ex.ServiceException;
import co.id.ez.system.core.log.LogService;
import co.id.ez.system.core.rc.RC;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * <h2>
 * Auth Controller
 * </h2>
 * <i>Credentials and sessions on the database, with the credentials read kept in a cache</i>
 *
 */
public class AuthController
{
	/**
	 * Static, so one map serves every controller instance. Keys are "SESSION-" plus the client id
	 * plus the decoded user id, and an entry stays until it is removed by key or by
	 * updateSuccessUserLogin.
	 */
	private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

	public JSONObject getCredentialV2(JSONObject pMessage)
	{
		String tClientID = pMessage.getString(Fields.client_id.name());
		// user_id arrives Base64 encoded; the decoded value is what both the query and the cache
		// key use.
		String tUId = EncryptionService.encryptor().Base64Decrypt(pMessage.getString(Fields.user_id.name()));
		// When no row is found, the lambda throws, and ConcurrentHashMap then stores nothing. An
		// unregistered user or a database failure is therefore looked up again on the next request
		// rather than cached.
		JSONObject tCred = CACHE.computeIfAbsent("SESSION-"+tClientID+tUId, tKey -> execute(
				"SELECT m.id, m.mitra_id, m.mitra_access, m.status, c.cred_id, c.cred_access, c.user_name, c.role,"
				+ " c.ntrial, c.blocked, c.cred_status FROM credential c JOIN mitra m ON m.id = c.id_mitra"
				+ " WHERE m.mitra_id = ? AND c.user_id = ?", tClientID, tUId).stream().findFirst()
				.orElseThrow(() -> new ServiceException(RC.ERROR_UNREGISTERED_PARTNER_CENTRAL,
						"Unregistered user ["+tUId+"] of client ["+tClientID+"]")));
		// a copy, as handlers change the credential data that they are given
		return new JSONObject(tCred.toMap());
	}

	/**
	 * The key must be built the same way as in getCredentialV2 for anything to be removed.
	 */
	public void removeValueFromCacheService(String pKey)
	{
		CACHE.remove(pKey);
	}

	public void updateFailedNTrialUser(String pCredID)
	{
		// The ?::int cast lets the string id bind as an int in PostgreSQL. An id that isn't a
		// number fails in the database and comes back as ERROR_DATABASE.
		execute("UPDATE credential SET ntrial = ntrial + 1 WHERE cred_id = ?::int", pCredID);
	}

	public void updateBlockedUser(String pCredID)
	{
		execute("UPDATE credential SET blocked = TRUE WHERE cred_id = ?::int", pCredID);
	}

	public void updateSuccessUserLogin(String pCredID)
	{
		execute("UPDATE credential SET ntrial = 0 WHERE cred_id = ?::int", pCredID);
		// Evicts every cached entry with this cred_id, whatever its key, so the next
		// getCredentialV2 rereads ntrial as 0. cred_id is compared as text because the row holds a
		// number and pCredID is a string.
		CACHE.values().removeIf(tCred -> tCred.get("cred_id").toString().equals(pCredID));
	}

	public boolean isCanCreateNewSession(String pID)
	{
		// pID is mitra.id, the internal key, not mitra_id. With max_user 2 and one session, 1 < 2
		// returns a row, so the result is true; with two sessions, 2 < 2 fails and no row comes
		// back.
		return exists("SELECT 1 FROM mitra m WHERE m.id = ?::int"
				+ " AND (SELECT count(*) FROM session s WHERE s.id_mitra = m.id) < m.max_user", pID);
	}

	public boolean isHaveActiveSession(String pID, String pCredID)
	{
		return exists("SELECT 1 FROM session WHERE id_mitra = ?::int AND cred_id = ?::int", pID, pCredID);
	}

	public boolean isRepeatRelogin(String pID, String pCredID)
	{
		// Integer.getInteger reads auth.relogin.seconds on every call and defaults to 60. A
		// session created within that many seconds counts as a repeat; with 0, no earlier session
		// qualifies.
		return exists("SELECT 1 FROM session WHERE id_mitra = ?::int AND cred_id = ?::int"
				+ " AND created > now() - ? * INTERVAL '1 second'", pID, pCredID,
				Integer.getInteger("auth.relogin.seconds", 60));
	}

	/** The new session replaces the credential's other one */
	public void insertSessionUser(String pID, String pCredID, String pToken)
	{
		// The conflict target needs a unique key over (id_mitra, cred_id). On a second login the
		// row takes the new token and a fresh created time, so the old token stops matching
		// isValidSession.
		execute("INSERT INTO session (id_mitra, cred_id, token) VALUES (?::int, ?::int, ?) ON CONFLICT (id_mitra, cred_id)"
				+ " DO UPDATE SET token = EXCLUDED.token, created = now()", pID, pCredID, pToken);
	}

	public boolean isValidSession(String pID, String pCredID, String pToken)
	{
		return exists("SELECT 1 FROM session WHERE id_mitra = ?::int AND cred_id = ?::int AND token = ?",
				pID, pCredID, pToken);
	}

	public void destroySessionUser(String pID, String pCredID, String pToken)
	{
		// A token that matches nothing deletes nothing and raises no error.
		execute("DELETE FROM session WHERE id_mitra = ?::int AND cred_id = ?::int AND token = ?", pID, pCredID, pToken);
	}

	/** Refuses inside the daily window auth.cutoff, HH:mm-HH:mm, which may wrap past midnight */
	public boolean isSystemCutoff()
	{
		// Empty, the default, means no cutoff.
		String tCutoff = System.getProperty("auth.cutoff", "");
		if (!tCutoff.isEmpty())
		{
			String[] tWindow = tCutoff.split("-");
			LocalTime tStart = LocalTime.parse(tWindow[0]), tEnd = LocalTime.parse(tWindow[1]), tNow = LocalTime.now();
			// When start is before end, the window is same-day and half-open: 09:00-17:00 covers
			// 09:00 up to but not including 17:00. Otherwise it wraps: 22:00-02:00 covers now >=
			// 22:00 or now < 02:00. Equal start and end take the wrapping branch and cover the
			// whole day.
			boolean tInside = tStart.isBefore(tEnd) ? !tNow.isBefore(tStart) && tNow.isBefore(tEnd)
					: !tNow.isBefore(tStart) || tNow.isBefore(tEnd);
			if (tInside)
			{
				throw new ServiceException(RC.ERROR_SYSTEM_CUTOFF, "Sign on ditutup pada jam cutoff "+tCutoff);
			}
		}
		// Never returns true; a cutoff is reported only by the exception.
		return false;
	}

	private boolean exists(String pSql, Object... pParams)
	{
		return !execute(pSql, pParams).isEmpty();
	}

	/** The rows that the statement returns */
	private List<JSONObject> execute(String pSql, Object... pParams)
	{
		// The properties are read on every call, so a changed auth.db.url takes effect on the next
		// query.
		try (Connection tConn = DriverManager.getConnection(System.getProperty("auth.db.url", "jdbc:postgresql://localhost:5432/test"),
				System.getProperty("auth.db.user", "postgres"), System.getProperty("auth.db.password", ""));
				PreparedStatement tStmt = tConn.prepareStatement(pSql))
		{
			for (int i = 0; i < pParams.length; i++)
				tStmt.setObject(i + 1, pParams[i]);
			List<JSONObject> tRows = new ArrayList<>();
			// execute() returns true only for a result set, so INSERT, UPDATE and DELETE yield an
			// empty list.
			if (tStmt.execute())
			{
				ResultSet tResult = tStmt.getResultSet();
				while (tResult.next())
				{
					JSONObject tRow = new JSONObject();
					// Keys are the column labels. org.json's put drops a key whose value is null,
					// so a NULL column is absent from the row rather than present as null.
					for (int i = 1; i <= tResult.getMetaData().getColumnCount(); i++)
						tRow.put(tResult.getMetaData().getColumnLabel(i), tResult.getObject(i));
					tRows.add(tRow);
				}
			}
			return tRows;
		}
		catch (SQLException e)
		{
			LogService.getInstance(this).trace().log("Database failure: "+e.getMessage());
			// The SQL detail goes only to the log; the caller gets ERROR_DATABASE, which
			// AuthHandler.answer sends as HTTP 500.
			throw new ServiceException(RC.ERROR_DATABASE, "Database error");
		}
	}
}
