/*
 * Decoded login-existence query: request id echoed in the reply, plus login.
 */
package fr.garraria.net.tcp;

public class RequestLogin implements Request {
	public final long id;
	public final String login;

	public RequestLogin(long id, String login) {
		super();
		this.id = id;
		this.login = login;
	}

}
