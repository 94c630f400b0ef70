/*
 * Main screen: a navigation drawer swaps fragments into one container, and a floating button opens
 * a dialog for adding a fishing record. The checked menu position is saved to SharedPreferences in
 * onPause and replayed through onNavigationItemSelected in onCreate. The dialog hosts one reused
 * DataAdd view that the GPS listener fills while the dialog is open. Saving writes a note row and
 * its catch rows linked by a random GUID, starts WeatherService with that GUID and notifies the
 * visible fragment through onActivityResult with a task code.
 */
package ru.zenrevia.barometr;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class StartActyvity extends AppCompatActivity
						 implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Request codes: the activity itself forwards only the statistics code, and the others are
	 * passed straight to the fragments' onActivityResult.
	 */
	public static final int TASK_CODE_BAROMTR_STATISTIC = 1;
	public static final int TASK_CODE_MAP_NEW_MARKER = 2;   // добавить новый маркер на карте
	public static final int TASK_CODE_DATALIST_NEW_MARKER = 3;   // добавить новый маркер в коллекцию
	public static final int TASK_CODE_SHOW_FIND_PANEL = 4;   // активировать поиск на карте
	public static final int TASK2_CODE = 5;
	/**
	 * Key holding the position, not the item id, of the last checked drawer item.
	 */
	public static final String SETTING_SELECT_FRAGMENT = "setting_select_fragment";

	/**
	 * Fragments are created once in onCreate and reused by every replace, so each instance keeps
	 * its fields across switches.
	 */
	private Fragment fragmentBarometrStatistik;                     // статистика показаний барометра
	private Fragment fragmentMoon;
	private Fragment fragmentDBTools;
	private Fragment fragmentMap;                                   // карта рыболовных мест
	private Fragment fragmentDataList;                              // список новых записей

	/**
	 * Uses the preference file named by bar_Service, which is also where the saved barometer value
	 * is read from.
	 */
	private SharedPreferences mSetting;                    // настройки

	private DBHelper mDBHelper;

	private FrameLayout frameDateEdit;
	/**
	 * The single add-record form, placed into a new frameDateEdit each time the dialog opens.
	 */
	private DataAdd sDataAdd;

	LocationManager manager;

	NavigationView navigationView;
	//-----------------------------------------------------------------------------------------------
	private LocationListener gpsListern = new LocationListener()
	{
		// Each fix overwrites the form's coordinates and accuracy, so the form holds the latest
		// fix when Save is pressed.
		public void onLocationChanged(Location location)
		{
			sDataAdd.setLat((float)location.getLatitude());
			sDataAdd.setLon((float)location.getLongitude());
			sDataAdd.setAccurecy((int)location.getAccuracy());
		}
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider)
		{
			sDataAdd.setGpsStatus(true);
		}
		public void onProviderDisabled(String provider)
		{
			sDataAdd.setGpsStatus(false);
		}
	};

	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_actyvity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		sDataAdd = new DataAdd(this);

		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mDBHelper = new DBHelper(this);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.startActivity_addData);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AddData();
			}
		});

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		getSupportActionBar().hide();

		mSetting = getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, MODE_PRIVATE);

		fragmentMoon = new FragmentMoon();
		fragmentBarometrStatistik = new FragmentBarometrStatistic();
		fragmentMap = new FragmentMap();
		fragmentDBTools = new FragmentDBTools();
		fragmentDataList = new FragmentDataList();

		// The stored value is a menu position written by onPause, and 0 selects the first item on
		// first launch; it must still be a valid position for getItem.
		int selectId = mSetting.getInt(SETTING_SELECT_FRAGMENT, 0);
		navigationView.getMenu().getItem(selectId).setChecked(true);

		// Replays the selection so the saved fragment is shown and the visibility of the map-only
		// menu item is set.
		onNavigationItemSelected(navigationView.getMenu().getItem(selectId));
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		if( drawer.isDrawerOpen(GravityCompat.START) )
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			// Back never reaches super, so it only toggles the drawer and never closes the
			// activity; leaving goes through nav_exit.
			drawer.openDrawer(GravityCompat.START);
		}
    }

	//-----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.start_actyvity, menu);
		return true;
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	//-----------------------------------------------------------------------------------------------
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		FragmentTransaction frtans = getFragmentManager().beginTransaction();

		boolean isMap = false;

		// Every branch except nav_find and nav_exit replaces the container content; the
		// transaction is committed even when it is empty.
		if( id == R.id.nav_map )
		{
			isMap = true;
			frtans.replace(R.id.startActivity_container, fragmentMap);
		}
		else if( id == R.id.nav_datalist )
		{
			frtans.replace(R.id.startActivity_container, fragmentDataList);
		}
		else if( id == R.id.nav_moon )
		{
			frtans.replace(R.id.startActivity_container, fragmentMoon);
		}
		else if( id == R.id.nav_barometrStatistic )
		{
			frtans.replace(R.id.startActivity_container, fragmentBarometrStatistik, "baraometr_statistic");
		}
		else if( id == R.id.nav_manage )
		{
			frtans.replace(R.id.startActivity_container, fragmentDBTools);
		}
		else if( id == R.id.nav_find )
		{
			isMap = true;
			// Find does not swap fragments: it sends the show-find-panel code to the map fragment
			// and keeps the map-only item visible.
			fragmentMap.onActivityResult(TASK_CODE_SHOW_FIND_PANEL, 0, null);
		}
		else if( id == R.id.nav_exit )
		{
			finish();
		}
		frtans.commit();

		 DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		// The item at position 5 is shown only after map or find is chosen, so reordering the menu
		// changes which item this hides.
		MenuItem m = navigationView.getMenu().getItem(5);
		m.setVisible(isMap);

		return true;
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();

		SharedPreferences.Editor editor = mSetting.edit();
		// Saves the first checked position; if none is checked, the earlier saved value stays.
		for(int i=0; i<navigationView.getMenu().size();i++)
		{
			MenuItem item = navigationView.getMenu().getItem(i);
			if( item.isChecked() )
			{
				editor.putInt(SETTING_SELECT_FRAGMENT, i);
				break;
			}
		}
		editor.apply();

	}
	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// если это результат для фрагмента статистики

		if( requestCode == TASK_CODE_BAROMTR_STATISTIC )
		{
			// Only the statistics request is forwarded; results for other codes stop here.
			fragmentBarometrStatistik.onActivityResult(requestCode, resultCode, data);
		}
	}

	//-----------------------------------------------------------------------------------------------
	private void AddData()
	{
		// A fresh container each time: a view can have only one parent, so both dialog buttons
		// remove sDataAdd from it, letting the next call add it again without an
		// IllegalStateException.
		frameDateEdit = new FrameLayout(this);
		frameDateEdit.addView(sDataAdd);

		// очистим все данные по добавлению новой записи
		sDataAdd.clearData();

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED)
		{
			// Updates are requested only when both location permissions are granted, with zero
			// interval and distance so every GPS fix arrives; without them the form keeps the
			// values clearData left.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListern);
			sDataAdd.setGpsStatus(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.ic_library_add);
		dlg.setTitle("Добавить новую запись");
		dlg.setView(frameDateEdit);
		// Not cancelable, so the dialog closes only through its two buttons, both of which detach
		// the form and unregister the GPS listener.
		dlg.setCancelable(false);

		dlg.setNegativeButton("Отмена",  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				frameDateEdit.removeView(sDataAdd);
				manager.removeUpdates(gpsListern);
			}
		});

		dlg.setPositiveButton("Сохранить",  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				frameDateEdit.removeView(sDataAdd);
				manager.removeUpdates(gpsListern);

				//сохраним данные
				SQLiteDatabase db = mDBHelper.getWritableDatabase();

				// The GUID ties the note row to its fishing rows and to the weather lookup started
				// below.
				String guid = UUID.randomUUID().toString();

				ContentValues content = new ContentValues();
				content.put("locationname", sDataAdd.getCaption());
				content.put("lat", sDataAdd.getLat());
				content.put("lon", sDataAdd.getLon());
				content.put("accuracy", sDataAdd.getAccurecy());
				content.put("datecreate", (new Date()).getTime());
				Calendar calendar = Calendar.getInstance();
				// Moon age is computed for the current day; Calendar months are zero-based, hence
				// the +1.
				content.put("moonage", (float) Functions.Moon_Calc.GetMoonAge(calendar.get(Calendar.YEAR),
												calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
				// Pressure comes from the value bar_Service stored in the shared settings, or 755
				// if none is saved yet.
				content.put("barometr", mSetting.getFloat(bar_Service.BAR_SERVICE_SETTING_VALUE, 755));
				content.put("rating", sDataAdd.getRating());
				content.put("description", sDataAdd.getDescription());
				content.put("guid", guid);
				content.put("isdelete", 0);

				db.insert("note", null, content);

				ArrayList<FishRowView> fishRows = sDataAdd.getFishRows();

				// One fishing row for each catch row in the form, each referencing the note by
				// GUID.
				for( int i=0; i<fishRows.size(); i++)
				{
					FishRowView row = fishRows.get(i);

					// запишем информацию об уловах
					content = new ContentValues();
					content.put("note", guid);
					content.put("fish", row.getFishID());
					content.put("count", row.getCount());
					content.put("maxweigth", row.getWeigthMax());
					content.put("minweigth", row.getWeigthMin());
					content.put("cathing", row.getCathingId());

					db.insert("fishing", null, content);
				}

				db.close();

				// The weather fetch runs in the service, keyed by the GUID and the saved
				// coordinates.
				Intent intent = new Intent(StartActyvity.this, WeatherService.class);
				intent.putExtra(WeatherService.WEATHER_GUID, guid);
				intent.putExtra(WeatherService.WEATHER_LAT, sDataAdd.getLat());
				intent.putExtra(WeatherService.WEATHER_LON, sDataAdd.getLon());
				startService(intent);




				// откуда вызвано окно ввода данных
				int selectId = 0;
				// The checked drawer item tells which screen opened the dialog; selectId stays 0
				// if none is checked, so neither fragment is notified.
				for ( int i=0; i<navigationView.getMenu().size(); i++)
				{
					MenuItem item = navigationView.getMenu().getItem(i);
					if( item.isChecked() )
					{
						selectId = item.getItemId();
						break;
					}
				}

				if( selectId == R.id.nav_map )
				{
					Intent post = new Intent();
					post.putExtra("Name", sDataAdd.getCaption())
							.putExtra("Decript", sDataAdd.getDescription())
							.putExtra("Rating", sDataAdd.getRating())
							.putExtra("Lat", sDataAdd.getLat())
							.putExtra("Lon", sDataAdd.getLon());

					// The map fragment gets the new record's fields as intent extras to place a
					// marker.
					fragmentMap.onActivityResult(TASK_CODE_MAP_NEW_MARKER, 0, post);
				}

				if( selectId == R.id.nav_datalist )
				{
					// The data list only needs the code to reload; no data is passed.
					fragmentDataList.onActivityResult(TASK_CODE_DATALIST_NEW_MARKER, 0, null);
				}


			}
		});

		dlg.show();
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// References are dropped before super.onDestroy; the location listener is unregistered
		// first, since the add-record dialog may still be open.
		manager.removeUpdates(gpsListern);
		mDBHelper = null;
		gpsListern = null;
		sDataAdd = null;
		manager = null;
		navigationView = null;
		fragmentDBTools = null;
		fragmentMap = null;
		fragmentBarometrStatistik = null;
		fragmentMoon = null;
		frameDateEdit = null;
		fragmentDataList = null;

		super.onDestroy();
	}
	//-----------------------------------------------------------------------------------------------
}
