package fr.garraria.net.tcp;

/**
 * Opcode 1 frame: a request id echoed in the reply, a login and its password.
 */
public class RequestAuth implements Request {
	public final long id;
	public final String login;
	public final String password;

	public RequestAuth(long id, String login, String password) {
		super();
		this.id = id;
		this.login = login;
		this.password = password;
	}

}
