/*
 * Tags passed to ResponseCallback to say which kind of request has completed.
 */
package it.vellatro.urbimobile.engine.callbacks;

public enum ResponseType {
	AUTHENTICATION,
	LOGOUT,
	VALIDATION
}
