/*
 * Sends the logout request for the current service configuration on a background thread and parses
 * the JSON reply into a BasicResult. It overrides the base task's hooks for the progress message
 * and the ResponseType. It takes the session token from the first execute argument. The token goes
 * either in the form body or in the query string, as the logout session field says, and the
 * request is a POST either way.
 */
package it.vellatro.urbimobile.engine;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.beans.BasicResult;
import it.vellatro.urbimobile.beans.SimpleField;
import it.vellatro.urbimobile.engine.callbacks.ResponseCallback;
import it.vellatro.urbimobile.engine.callbacks.ResponseType;
import it.vellatro.urbimobile.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class LogoutAsyncTask extends AbstractRequestAsyncTask {

    public LogoutAsyncTask(Context activity, Baseurl currItem, ResponseCallback callback) {
        super(activity, currItem, callback);
    }

    @Override
    protected String getProgressDialogMessage() {
        return ctx.getString(R.string.logout_in_corso);
    }

    @Override
    protected ResponseType getResponseType() {
        return ResponseType.LOGOUT;
    }

    @Override
    protected BasicResult doInBackground(String... params) {
        BasicResult result = null;

        // The token is read before the try, so running the task with no arguments throws instead
        // of returning null.
        String token = params[0];
        String url = currItem.logout.getUrl();
        HttpClient httpClient = HttpClientBuilder.create().build();
        SimpleField tokenField = currItem.logout.sessionfield;
        try {
            List<NameValuePair> getParams = new ArrayList<>();
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            // The field's value is the parameter name and the token is its value; for a POST field
            // named sid the body becomes sid= followed by the token, otherwise the same pair is
            // added to the URL.
            if (tokenField.isPost()) {
                postParams.add(new BasicNameValuePair(tokenField.value, token));
            } else {
                getParams.add(new BasicNameValuePair(tokenField.value, token));
            }

            // Only one of the two lists holds the token, so just one of these two steps does
            // anything.
            if (!getParams.isEmpty())
                url = addGetParams(url, getParams);

            HttpPost httppost = new HttpPost(url);

            if (!postParams.isEmpty())
                httppost.setEntity(new UrlEncodedFormEntity(postParams));

            // A failure in sending, reading the body or parsing leaves result null, and that null
            // is what the task returns; the finally block closes the client in every case.
            HttpResponse response = httpClient.execute(httppost);

            String jsonResult = Tools.getStringFromInputStream(response.getEntity().getContent());

            Gson g = new Gson();

            result = g.fromJson(jsonResult, BasicResult.class);

        } catch (ClientProtocolException cpe) {
            Log.e("ff", "Errore nel logout <ClientProtocolException>", cpe);
        } catch (Exception e) {
            Log.e("ff", "Errore generico nel logout", e);
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }

        return result;
    }
}
