/*
 * Runs an HTTP request in the background while a cancellable progress dialog is shown. The result,
 * tagged with the subclass's response type, goes to a ResponseCallback on the main thread.
 * Subclasses supply the dialog text and response type and do the request in doInBackground.
 * Completion goes through onPostExecute and cancellation through myOnCancel; both dismiss the
 * dialog and call the callback.
 */
package it.vellatro.urbimobile.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import cz.msebera.android.httpclient.NameValuePair;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.beans.BasicResult;
import it.vellatro.urbimobile.engine.callbacks.ResponseCallback;
import it.vellatro.urbimobile.engine.callbacks.ResponseType;
import it.vellatro.urbimobile.utils.Tools;

import java.net.URLEncoder;
import java.util.List;

public abstract class AbstractRequestAsyncTask extends AsyncTask<String, Integer, BasicResult> {
	protected ResponseCallback callback;
	protected Context ctx; 
	protected ProgressDialog pd;
	protected Baseurl currItem;
	/**
	 * This is set while the base constructor runs, before any subclass field initializer, so
	 * getResponseType must not depend on subclass state.
	 */
	private final ResponseType RESPONSE_TYPE = getResponseType();
	
	protected abstract String getProgressDialogMessage();
	protected abstract ResponseType getResponseType();
	
	public AbstractRequestAsyncTask (Context activity, Baseurl currItem, ResponseCallback callback) {  
        this.ctx = activity;
        this.currItem = currItem;
        this.callback = callback;  
    } 
	
	@Override
    protected void onCancelled(){
		myOnCancel(null);
	}

	@Override
    protected void onCancelled(BasicResult result){
		myOnCancel(result);
	}

	@Override
	protected void onPreExecute() {
        pd = new ProgressDialog(ctx);
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.setMessage(getProgressDialogMessage());
        // Cancelling the progress dialog does not stop the task; it only asks for confirmation.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	onDialogCancelled();
            }
        });
        pd.show();
	}
	
	private void onDialogCancelled() {
		new AlertDialog.Builder(ctx)
		.setTitle(R.string.attenzione)
		.setMessage(R.string.conferma_stop_login)
		.setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Yes cancels the task with interruption, which leads through onCancelled to
				// myOnCancel, and also closes the calling screen when it is an Activity.
				cancel(true);
				if (ctx instanceof Activity) {
					((Activity)ctx).finish();
				}
			}
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// No calls onPreExecute again through normal dispatch, so a subclass override runs
				// again too and a new progress dialog replaces the cancelled one.
				onPreExecute();
			}
		})
		.create()
		.show();
	}

	@Override
    protected void onPostExecute(BasicResult result){
        if (pd!=null) {
        	try {
		        pd.dismiss();
		        pd = null;
        	} catch (Exception e) {
        		Log.e("ff"," >> Errore: ", e);
        	}
        }
        callback.onRequestCompleted(RESPONSE_TYPE, result);
	}
	
	protected String addGetParams (String url, List<NameValuePair> getParams) {
		if (!getParams.isEmpty()) {
			boolean isFirst = url.indexOf('?') < 0;
			boolean isLoop = true;
			String param = "";
			for (NameValuePair item : getParams) {
				param = "";
				try {
					param += isLoop && isFirst ? "?" : "&";
					param += URLEncoder.encode(item.getName(), "UTF-8");
					param += "=";
					param += URLEncoder.encode(item.getValue(), "UTF-8");
					
					url += param;
					isLoop = false;
				} catch (Exception e) {
					Log.e("ff", "Errore nell'encoding del parametro " + item, e);
				}
			}
		}
		return url;
	}
	
	protected void myOnCancel(BasicResult result){
        if (pd != null) {
	        pd.dismiss();
	        pd =null;
        }
        if (result != null) {
			callback.onRequestCompleted(RESPONSE_TYPE, result);
		}
		else {
			callback.onRequestCompleted(RESPONSE_TYPE, BasicResult.createResult(false, "Login cancellato!", null));
		}
        
        Tools.trace(result == null ? " -- result is null!" : result.toString());
	}
}
