/*
 * Shows the splash layout while an AsyncTask runs app setup on a background thread, then opens
 * MainActivity and finishes. Setup and a minimum display time both happen in doInBackground, and
 * pressing back cancels the task so that MainActivity is not started.
 */
package it.vellatro.urbimobile.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.utils.Tools;
import it.vellatro.urbimobile.utils.Vars;

public class SplashScreenActivity extends AbstractActivity {
	private SplashScreenATask ssManager;

	/* inizia il thread */ 
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);

		footer.setVisibility(View.GONE);
		ssManager = new SplashScreenATask();
		ssManager.execute();
	}

	@Override
	public void onBackPressed() {
		// A cancelled AsyncTask skips onPostExecute, so backing out here does not open
		// MainActivity; cancel(true) also interrupts a sleep in progress.
		if(ssManager != null && ssManager.getStatus() != AsyncTask.Status.FINISHED)
			ssManager.cancel(true);
		super.onBackPressed();
	}

	/* task che viene eseguito mentre viene visualizzata la splashscreen */
	class SplashScreenATask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() { Tools.trace("<<UrbiMobile>> Start!"); }

		@Override
		protected Void doInBackground(Void... params) {
			// Inizio
			long tStart = System.currentTimeMillis();

			// Lancia l'inizializzazione del sistema
			setupApp();

			// NB: imposta un tempo di visualizzazione di almeno 5 secondi
			long timeElapsed = System.currentTimeMillis() - tStart;
			// Pads the display time up to the minimum: if setup took 1200 ms and the minimum is
			// 5000 ms, the thread sleeps 3800 ms. An interruption only ends the wait early.
			if(timeElapsed < Vars.SPLASHSCREEN_MIN_DURATION) {
				try { Thread.sleep(Vars.SPLASHSCREEN_MIN_DURATION - timeElapsed); } catch(InterruptedException ex) { }
			}

			return null; 
		}

		@Override
		protected void onPostExecute(Void param) {
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
			finish();		// Finisce la splash screen
		}

		@Override
		protected void onCancelled() { cancelCalled(); }

		@Override
		protected void onCancelled(Void param) { cancelCalled(); }

		private void cancelCalled() { Tools.trace("<<UrbiMobile>> Exit!"); }

		private void setupApp() {
			AppStatus status = AppStatus.getInstance();
			Tools.trace(status);

			AppConfiguration config = AppConfiguration.getInstance(getApplicationContext());
			Tools.trace(config);
		}
	}
}
