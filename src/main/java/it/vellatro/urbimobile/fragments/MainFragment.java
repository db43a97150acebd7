/*
 * Builds the start screen: a description text and one button per configured base url, each placed
 * in the upper or lower container according to the configuration. A button's id encodes its index
 * in the url list, and a click walks that index through checks in order: network online, then
 * location permission and GPS provider for urls that need a position, then a WebViewActivity
 * launched with the index as an extra. While the permission is being asked, the index waits in a
 * field. The host must pass the permission answer to onRequestPermissionsResultProcessed, because
 * that method is not an override and nothing else calls it.
 */
package it.vellatro.urbimobile.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.activities.WebViewActivity;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.utils.MyLocationManager;
import it.vellatro.urbimobile.utils.Tools;

import java.util.ArrayList;

public class MainFragment extends AbstractFragment {
	
	/**
	 * Request code that links the permission request made on click to the answer checked in
	 * onRequestPermissionsResultProcessed.
	 */
	private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 123;
	/**
	 * Index of the button waiting for the location permission answer; -1 means nothing is pending.
	 */
	private int positionBeforeRequestGPSPosition = -1;
	/**
	 * Buttons get ids ID_BASE + index, so the click handler gets the index back by subtraction;
	 * for example, the third button has id 10002, which gives position 2.
	 */
	private final int ID_BASE = 10000;
	
	private AppConfiguration config;
	private ArrayList<Baseurl> urls;
	private Context ctx;

	//Costrutture elementi grafici
	private FrameLayout containerUp, containerDown;
	private LinearLayout buttonsGroup;
	private TextView description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Recupera contesto
		ctx = getActivity().getApplicationContext();

		//Recupera configurazione
		config = AppConfiguration.getInstance(ctx);
		// Buttons are built from this same list in onCreateView, so a button's index is also a
		// valid position in urls and in the list that WebViewFragment reads.
		urls = config.getBaseUrls();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main,null);

		//Recupera i PlaceHolder
		containerUp = (FrameLayout) v.findViewById(R.id.containerUp);
		containerDown = (FrameLayout) v.findViewById(R.id.containerDown);

		//Costruisci la UI
		buttonsGroup = (LinearLayout) inflater.inflate(R.layout.component_fragment_main_buttons, config.isDescriptionBeforeButtons() ? containerDown : containerUp).findViewById(R.id.buttonsContainer);
		description = (TextView) inflater.inflate(R.layout.component_fragment_main_description, config.isDescriptionBeforeButtons() ? containerUp : containerDown).findViewById(R.id.description);

		//Inizializza la descrizione
		description.setText(config.getAppDescription());

		//Inizializza la lista di pulsanti
		LayoutParams bParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The counter rises by one per item, in list order, which keeps id minus ID_BASE equal to
		// the list index.
		int currID = ID_BASE;
		for (Baseurl item : urls){
			Button b = new Button(ctx);
			b.setId(currID++);
			b.setText(item.description);
			b.setOnClickListener(clickListener);
			buttonsGroup.addView(b, bParams);
		}

		return v;
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof Button){
				Tools.trace("getID: " + v.getId() + ", ID_BASE: " + ID_BASE + ", diff: " + (v.getId() - ID_BASE));
				// When offline, only a message is shown and no page opens.
				if (!Tools.isOnline(ctx)){
					Tools.traceUI(ctx, getString(R.string.error_network_off));
				} else {
					int position = v.getId() - ID_BASE;
					Baseurl currItem = urls.get(position);
					if (currItem.isGpsRequired()){
						// Without the fine location permission, the page cannot open yet; the
						// request runs asynchronously and the answer comes back later through the
						// host.
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							// After a denial the user is told why the position is needed, then
							// asked again.
							if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
								Tools.traceUI(ctx, getString(R.string.permesso_gps_motivo));
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
							// The position is stored so that the later answer knows which url to
							// open.
							positionBeforeRequestGPSPosition = position;
						} else {
							requestGPSPosition(position);
						}
					} else {
						// Urls that need no GPS open at once.
						openWebviewActivity(position);
					}
				}
			}
		}
	};
	
	/**
	 * If the GPS provider is off, a dialog offers two choices: open the location settings, which
	 * opens no page, or continue, which opens the page without GPS. If the provider is on,
	 * location updates are resumed before the page opens.
	 */
	private void requestGPSPosition(final int position) {
		boolean isGPS = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGPS) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.attenzione)
					.setMessage(R.string.dialog_vai_impostazioni_gps_message)
					.setPositiveButton(R.string.dialog_vai_impostazioni_gps_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(R.string.continua, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openWebviewActivity(position);
						}
					}).create().show();
		} else {
			MyLocationManager.getInstance(ctx).resumeUpdatingLocation();
			openWebviewActivity(position);
		}
	}
	
	/**
	 * Only the index travels in the intent; the receiving fragment looks the item up again in the
	 * configuration list.
	 */
	private void openWebviewActivity(int position){
		Intent i = new Intent(ctx, WebViewActivity.class);
		i.putExtra(WebViewFragment.BASEURL_ITEM_POSITION, position);
		startActivity(i);
	}

	/**
	 * Acts only when a position is pending, the request code matches and the first result is a
	 * grant; it then clears the pending position. After a denial nothing opens, and the stored
	 * position stays until a later request overwrites it.
	 */
	public void onRequestPermissionsResultProcessed(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (positionBeforeRequestGPSPosition >= 0 && requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			requestGPSPosition(positionBeforeRequestGPSPosition);
			positionBeforeRequestGPSPosition = -1;
		}
	}
}
