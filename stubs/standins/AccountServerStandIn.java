/*
 * Stand-in for the game's account server (https://account.galnenia.example/account/..., called by
 * com.galnenia.auth.GalneniaAccount): registers mail accounts, logs them in and out with session tokens (asking
 * which platform's data to use when an account holds data on both), "sends" the registration, password reset
 * and mail change mails into its outbox and changes an account's mail address. All state is in memory.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AccountServerStandIn {
	/** Reset mails one account may be sent. */
	private static final int RESET_MAIL_LIMIT = 3;

	private static boolean started;
	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Session token -> mail address of the logged-in account. */
	private static final Map<String, String> sessions = new HashMap<String, String>();
	/** The mails "sent", as "address: subject". */
	public static final List<String> outbox = new ArrayList<String>();

	private static final class Account {
		final String passwordHash;
		/** Platforms ("android", "ios") on which the game saved data for this account. */
		final Set<String> platforms = new HashSet<String>();
		int resetMails;

		Account(String passwordHash) {
			this.passwordHash = passwordHash;
		}
	}

	private AccountServerStandIn() {}

	public static synchronized void start() throws IOException {
		if (started) return;
		StandInServer.serve("account.galnenia.example", "/account/", AccountServerStandIn::handle);
		started = true;
	}

	/** The game on this platform saved data for the account (what the game's other clients do). */
	public static synchronized void storeData(String mail, String platform) {
		accounts.get(mail).platforms.add(platform);
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String answer = answer(ex.getRequestURI().getPath().substring("/account/".length()), p);
		StandInServer.reply(ex, answer == null ? 404 : 200, answer == null ? "not found" : answer);
	}

	private static synchronized String answer(String path, Map<String, String> p) {
		String mail = p.get("mail");
		Account account = mail == null ? null : accounts.get(mail);
		switch (path) {
		case "register":
			String password = p.get("password");
			if (!isMail(mail)) return "ERROR_MAIL";
			if (password == null || password.length() < 6 || password.length() > 16) return "ERROR_PARAM";
			if (account != null) return account.passwordHash.equals(hash(password)) ? "ERROR_REGISTERED" : "ERROR_SAME_ID";
			accounts.put(mail, new Account(hash(password)));
			outbox.add(mail + ": confirm your registration");
			return "SUCCESS";
		case "login":
			// the password comes as the client sends it: the SHA-256 of the typed one, in hex
			if (account == null || !account.passwordHash.equals(p.get("password"))) return "ERROR";
			if (p.get("platform") == null && account.platforms.size() > 1) return "SELECT_PLATFORM";
			String token = UUID.randomUUID().toString();
			sessions.put(token, mail);
			return "SUCCESS " + token;
		case "logout":
			sessions.remove(p.get("token"));
			return "SUCCESS";
		case "reset":
			if (!isMail(mail)) return "ERROR_SENDMAIL";
			if (account == null) return "ERROR_MAIL_MISSNG";
			if (account.resetMails >= RESET_MAIL_LIMIT) return "ERROR_MAIL_COUNT";
			account.resetMails++;
			outbox.add(mail + ": reset your password");
			return "SUCCESS";
		case "mail":
			String oldMail = sessions.get(p.get("token"));
			String newMail = p.get("newmail");
			account = oldMail == null ? null : accounts.get(oldMail);
			if (account == null || !account.passwordHash.equals(p.get("password")) || !isMail(newMail)) return "ERROR";
			if (newMail.equals(oldMail)) return "ERROR_SAME_ID";
			if (accounts.containsKey(newMail)) return "ERROR_REGISTERED";
			accounts.put(newMail, accounts.remove(oldMail));
			sessions.put(p.get("token"), newMail);
			outbox.add(newMail + ": confirm your new mail address");
			return "SUCCESS";
		default:
			return null;
		}
	}

	private static boolean isMail(String mail) {
		return mail != null && mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static String hash(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
