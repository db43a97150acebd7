/*
 * Listens to a WebView's page loads, showing a busy indicator while a page loads and keeping a
 * list of visited URLs. When the context is a WebViewActivity, the indicator is the activity's
 * title-bar spinner. Otherwise it is a non-cancelable ProgressDialog that onPageStarted creates
 * and onPageFinished dismisses. On each finished load the page's original URL is moved to the end
 * of the shared history list, unless it is in redirectedUrls, in which case it is taken out of
 * that set instead. Link loads are all handled here: tel: links open the dialer and any other URL
 * is loaded into the same view.
 */
package it.vellatro.urbimobile.engine;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.activities.WebViewActivity;
import it.vellatro.urbimobile.utils.HistoryList;
import it.vellatro.urbimobile.utils.Tools;

import java.util.HashSet;

/**
 * This is the client that manages events about the browsing of the content page.
 * It stacks the history of the navigation in a list that is passed in the constructor.
 */
public class CustomWebViewClient extends WebViewClient {

    /**
     * Used only when ctx is not a WebViewActivity; it is null before the first load and after each
     * finished one.
     */
    protected ProgressDialog pd;
    /**
     * The list is handed in by the caller and is modified in place, so the caller sees every
     * reorder and append made here.
     */
    protected HistoryList history;
    protected boolean isBack = false;
    protected boolean isReloaded = false;
    /**
     * URLs whose next finished load should not be recorded; each entry is removed after it
     * suppresses one history update.
     */
    protected HashSet<String> redirectedUrls = new HashSet<String>();
    private Context ctx;

    /**
     * Constructs a client with the specified history list and especially
     * the supporting activity to build progress dialogs and so
     */
    public CustomWebViewClient(Context sctx, HistoryList hist) {
        this.ctx = sctx;
        this.history = hist;
    }

    public  void setIsBack() {
        isBack = true;
    }

    /**
     * This event is invoked at every new page load that begins.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // In the activity case the title-bar spinner is used instead of a dialog, so pd stays null
        // there.
        if (ctx instanceof WebViewActivity) {
            ((WebViewActivity) ctx).setSupportProgressBarIndeterminateVisibility(true);
        } else {
            // A load that starts before the last one finished (a redirect) replaces its dialog.
            if (this.pd != null) this.pd.dismiss();
            this.pd = new ProgressDialog(ctx);
            this.pd.setMessage(ctx.getString(R.string.caricamento_pagina_in_corso));
            this.pd.setCancelable(false);
            this.pd.show();
        }
    }

    /**
     * This event is invoked at every new page load that ends.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (ctx instanceof WebViewActivity) {
            ((WebViewActivity) ctx).setSupportProgressBarIndeterminateVisibility(false);
        } else {
            // The null check covers a finish with no matching start, and clearing pd lets the next
            // onPageStarted skip its dismiss.
            if (this.pd != null) {
                this.pd.dismiss();
                this.pd = null;
            }
        }

        // The original URL, the one requested before any redirects, is the key both for the
        // redirect set and for the history.
        String newLink = view.getOriginalUrl();

        Tools.trace(" *** *** OriUrl: " + view.getOriginalUrl());
        Tools.trace(" *** *** Url: " + view.getUrl());

        // A URL in redirectedUrls is skipped once and then forgotten, so a later visit to it is
        // recorded normally.
        if (this.redirectedUrls.contains(newLink)) {
            this.redirectedUrls.remove(newLink);
        } else {
            addAndCompactHistory(newLink);
        }

        System.out.println("\u00a0#########\u00a0items: " + this.history.size());
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void printHTML(final WebView view) {
        view.evaluateJavascript(
                "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        Log.d("HTML", Html.fromHtml(html).toString());
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void printHeight(final WebView view) {
        view.evaluateJavascript(
                "(function() { return ('<div>'+(window.innerHeight || document.documentElement.clientHeight || document.body.clientHeight)+'</div>'); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        Log.d("HTML", html);
                    }
                });
    }

    @Deprecated
    private void compactHistory() {
        String currLink, nextLink, nnextLink;
        boolean[] toRemove = new boolean[history.size()];

        for (int i = 0; i < toRemove.length; i++)
            toRemove[i] = false;

        for (int i = 0; i < history.size(); i++) {
            currLink = history.get(i);
            if (i+1 < history.size()) {
                nextLink = history.get(i + 1);
            } else {
                nextLink = null;
            }
            if (i+2 < history.size()) {
                nnextLink = history.get(i + 2);
            } else {
                nnextLink = null;
            }

            // This check is exact while the two-ahead check ignores case; a null neighbour never
            // matches.
            if (currLink.equals(nextLink)) {
                toRemove[i + 1] = true;
            }
            if (currLink.equalsIgnoreCase(nnextLink)) {
                toRemove[i + 1] = true;
                toRemove[i + 2] = true;
            }
        }

        for (int i = toRemove.length-1; i >= 0; i--) {
            if (toRemove[i]) {
                String currRemoved = history.remove(i);
                Tools.trace("Removed: " + currRemoved);
            }
        }
    }


    /**
     * Moves the link to the end of the history: every case-insensitive match is dropped, the rest
     * keep their order, and the link is appended. For example [A,B,C] plus B gives [A,C,B], and
     * [A,B] plus a gives [B,a]. A null link leaves the history untouched.
     */
    private void addAndCompactHistory(String newLinkAdded) {

        if (newLinkAdded == null) return;

        // Matches are nulled in a copy and the list is then rebuilt, so nothing is removed from
        // the list while it is being walked.
        String[] cleanedHistory = new String[this.history.size()];
        Tools.trace(" *** ---- startFor -----");
        for (int i=0; i < this.history.size(); i++) {
            String currentLink = this.history.get(i);
            if (newLinkAdded.equalsIgnoreCase(currentLink))
                currentLink = null;

            cleanedHistory[i] = currentLink;
        }
        Tools.trace(" *** ---- endFor -----");
        this.history.clear();
        for (int i = 0; i < cleanedHistory.length; i++) {
            if (cleanedHistory[i] != null)
                this.history.add(cleanedHistory[i]);
        }

        this.history.add(newLinkAdded);
    }


    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Tools.trace("doUpdateVisitedHistory...");
        super.doUpdateVisitedHistory(view, url, isReload);
    }


    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Resends the form data whenever a page that came from a POST is reloaded, rather than
        // taking the default, which does not resend.
        resend.sendToTarget();
    }

    /**
     * Forwards the error to the legacy error callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rerr) {
        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w("ff", "onReceivedError: ErrorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Tools.trace(" *** [OVERRIDE]: " + url);

        // Returning true stops WebView from loading the URL itself. tel: links go to the dialer,
        // and every other URL is loaded into this same view with loadUrl.
        if (url.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No dialer on this device: the link stays unopened.
            }
        } else {
            view.loadUrl(url);
        }

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This request-based variant passes its URL to the string version, so both callback forms
        // share the same handling.
        Uri uri = request.getUrl();
        return shouldOverrideUrlLoading(view, uri.toString());
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Tools.trace(" @@@ Load: " + url + " - [" + view.getWidth() + "x" + view.getHeight() + "]");
        super.onLoadResource(view, url);
    }
}
