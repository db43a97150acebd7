/*
 * Single-method callback that receives a finished request's result together with the kind of
 * request it was.
 */
package it.vellatro.urbimobile.engine.callbacks;

import it.vellatro.urbimobile.beans.BasicResult;

public interface ResponseCallback {
	public void onRequestCompleted(ResponseType responseType, BasicResult result);
}
