/*
 * Shows the newest catch notes from the SQLite database as a selectable list and previews the
 * selected note's location, rating, weather, catches and description. onStart wires the views and
 * runs UpdateData, which reads notes and posts messages to handlerUpdateData; that handler
 * rebuilds the list and restores the saved selection. SelectRow marks one row, fills the preview
 * through ShowPreview and stores the index in shared preferences. A floating panel, shown by a
 * long press on the preview header and hidden again through a timer and handler, offers delete and
 * edit actions that write to the note, weather and fishing tables, which are linked by the note's
 * guid. selectId, the position of the selected row in the list, is shared by all these paths.
 */
package ru.zenrevia.barometr;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentDataList extends Fragment
{
	// Константы
	public final static String DEPT_MAP_FOLDER = "/FishBarometr/DephMaps";
	public final static String DEPT_MAP_GOOGLE_TILES = "/FishBarometr/GoogleTiles";
	public final static String PARAM_RESULT = "result";
	public final static String PARAM_PINTENT = "pendingIntent";
	public final static String PARAM_QUERY = "query";
	public final static String PARAM_RESULT_LAST_ID = "result_last_is";
	/**
	 * Used as the LIMIT of the list query in UpdateData, so at most 100 of the newest notes are
	 * shown.
	 */
	public final static int STATUS_GET_LAST_DATA = 100;
	public final static int STATUS_GET_ALL_DATA = 200;
	private final static String SETTING_SERVICE = "mainactivity_setting";
	/**
	 * Preferences key for the selected row's position in the list (not its database id);
	 * SaveSelectIndex writes it and message 4 of handlerUpdateData reads it back.
	 */
	public final static String SETTING_SELECT_ROW = "setting_select_row";

	// Переменны
	private DBHelper mDBHelper;
	/**
	 * Container of RowDataView children only; many casts in this class rely on every child being a
	 * RowDataView, and child order is the query order, newest note first.
	 */
	private LinearLayout table;
	/**
	 * Its enabled flag means the show animation has finished and no hide has started;
	 * HideEditPanel and handler use it to avoid scheduling or running a hide twice.
	 */
	private RelativeLayout editPanel;
	/**
	 * waitProgress covers a list reload; progressDialog is only set by ShowMapLoadrogres and is
	 * dismissed at the end of onStart.
	 */
	private ProgressDialog waitProgress, progressDialog;
	public static FishEdit mFishEdit;
	public static DataEdit dataEdit;
	public static FishRowView mFishRowView1;
	private SharedPreferences mSetting;


	// Переменные дл¤ всплывающей формы редактировавния
	private FrameLayout frameDateEdit;

	// Обработчики 
	Handler handler = new Handler(){

		// Every message, whatever its what, hides the edit panel with an animation; HideEditPanel
		// routes here because a TimerTask cannot touch views from its own thread.
		public void handleMessage(android.os.Message msg)
		{
			Animation animHidePanel = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_panel);
			animHidePanel.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation animation){
					editPanel.setVisibility(View.INVISIBLE);}

				@Override
				public void onAnimationRepeat(Animation animation){}

				// Disabling at the start, not the end, makes a HideEditPanel call made during the
				// animation do nothing.
				@Override
				public void onAnimationStart(Animation animation){editPanel.setEnabled(false);}
			});
			editPanel.startAnimation(animHidePanel);
		}
	


	};
	
	/**
	 * Position in table, or -1 before the first selection; it can point past the end after a
	 * deletion, so readers that index table check the range first.
	 */
	private int selectId = -1;
	private BroadcastReceiver resiver;

	/**
	 * Rebuilds the list from messages posted by UpdateData, in the order 0 show progress, 2 clear,
	 * 3 once per row, 4 restore selection, 1 dismiss progress.
	 */
	private Handler handlerUpdateData = new Handler(){
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
					waitProgress.setTitle("Обновление данных");
					waitProgress.setCancelable(false);
					waitProgress.show();

					break;
				case 1:
					waitProgress.dismiss();
					break;
				// Clearing the preview as well as the rows keeps the preview from showing a note
				// whose row is gone.
				case 2:
					table.removeAllViews();
					
					ClearPreview();
					
					break;
				// msg.obj is a RowDataView already filled by UpdateData; it is appended at the
				// end, so the first row posted becomes position 0.
				case 3:
					RowDataView row = (RowDataView) msg.obj;

					row.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View view)
						{
							RowDataView row = (RowDataView) view;
							// The row's position is found by matching database ids because the
							// view itself does not store its position.
							for (int i=0; i<table.getChildCount(); i++) {
								if (((RowDataView) table.getChildAt(i)).getID()==row.getID()) {
									SelectRow(i);
									break;
								}
							}

							return false;
						}});
					table.addView(row);
					break;
				// Restores the saved position; for example, if it was 3 but only 2 rows were
				// loaded, no row matches and the preview stays empty.
				case 4:
				    SelectRow(mSetting.getInt(SETTING_SELECT_ROW, 0));
					break;
			}
		}
	};

	// Запускачи обработчика..
	public Runnable UpdateData = new Runnable(){
		// Reads up to 100 notes, newest _id first, and only posts messages; the views are changed
		// when handlerUpdateData handles them. Called directly here, the posted messages are
		// handled after the caller returns.
		public void run(){
			try
			{
				// The progress dialog is requested before the clear so the whole rebuild happens
				// under it.
				handlerUpdateData.sendEmptyMessage(0);
				// Очищаем таблицу и превью
				handlerUpdateData.sendEmptyMessage(2);
				// Запрос для выбора последних записей
				String querty = "SELECT " + "_id" + "," + "rating" + "," + "locationname" + "," + "datecreate" + " FROM " + "note" + " ORDER BY " + "_id" + " DESC LIMIT " + STATUS_GET_LAST_DATA;
				// A separate DBHelper is opened and closed here rather than using mDBHelper.
				DBHelper dataRead = new DBHelper(getActivity());

				SQLiteDatabase db = dataRead.getReadableDatabase();
				Cursor curFish = db.rawQuery(querty, null);
				RowDataView row;
				Message msg;

				// With no notes, moveToFirst leaves the cursor after the last row, so the loop
				// body does not run and only messages 0, 2, 4 and 1 are sent.
				curFish.moveToFirst();

				// Определяем колонки
				int IDColIndex = curFish.getColumnIndex("_id");
				int LocationColIndex = curFish.getColumnIndex("locationname");
				int DateColIndex = curFish.getColumnIndex("datecreate");
				int RatingColIndex = curFish.getColumnIndex("rating");

				while (!curFish.isAfterLast())
				{
					row = new RowDataView(getActivity());


					// Заполняем строку основными данными для репрезентации
					row.setID(curFish.getInt(IDColIndex));
					row.setFishLocation(curFish.getString(LocationColIndex));
					row.setDate(curFish.getLong(DateColIndex));
					row.setRating(curFish.getInt(RatingColIndex));

					// Добавляем строку в консолидатор строк
					msg = Message.obtain(handlerUpdateData, 3, row);
					// Each row is handed over as msg.obj; one message per note keeps the list
					// order equal to the cursor order.
					handlerUpdateData.sendMessage(msg);
					curFish.moveToNext();
				}
				curFish.close();
				db.close();
				// Sent only on success, so a failed read leaves the list empty and unselected.
				handlerUpdateData.sendEmptyMessage(4);

			}
			catch (Exception e)
			{
				AlertMessage(e.getMessage());	
			} 
			finally
			{
			    // In finally so the progress dialog is dismissed even when the read throws and
			    // AlertMessage is shown.
			    handlerUpdateData.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * Only inflates the layout; the views are looked up through the activity in onStart, after the
	 * layout is attached.
	 */
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.activity_main,container, false);
	}
	
	/**
	 * Rebuilds all state on every start: database helper, broadcast receiver, editor views,
	 * listeners, and finally the list itself.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// В этом методе, полностью загружается представлени¤..
		//
		mDBHelper = new DBHelper(getActivity());

		IntentFilter filter = new IntentFilter();
		filter.addAction(WeatherService.WEATHER_CREATE);

		// Refreshes the preview when weather arrives for the note that is currently selected;
		// other notes are ignored because their weather is only read when they are selected.
		resiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The WEATHER_CREATE broadcast carries the guid of the note whose weather was
				// written; here that guid is mapped to a row id.
				if (intent.getAction().equals(WeatherService.WEATHER_CREATE)) {
					String guid = intent.getStringExtra(WeatherService.WEATHER_GUID);
					// Запрос записи по её guid
					String querty = "SELECT " + "_id" +  " FROM " + "note" + " WHERE " + "guid" + "=?";
					SQLiteDatabase db=mDBHelper.getReadableDatabase();
					Cursor curNote=db.rawQuery(querty,new String[]{String.valueOf(guid)});
					
					
					
					// An unknown guid gives an empty cursor, and nothing is refreshed.
					if (curNote.getCount()>0) {
						curNote.moveToFirst();
						int rowId = curNote.getInt(curNote.getColumnIndex("_id"));
						
						// Guards against selectId being -1 or past the end before the cast and id
						// comparison.
						if (selectId>=0 && selectId<table.getChildCount()) {
							RowDataView row = (RowDataView)table.getChildAt(selectId);
							if (row.getID()==rowId)
							SelectRow(selectId);
						}
					}
					curNote.close();
					db.close();
				}
			}
		};
		
		// The receiver is registered on every onStart and unregistered in onStop.
		getActivity().registerReceiver(resiver,filter);
		
		
		// These views are static and replaced on each start; dataEdit is reused by every edit
		// dialog.
		mFishEdit = new FishEdit(getActivity());
		dataEdit = new DataEdit(getActivity());

		mFishRowView1 = new FishRowView(getActivity()); 

		// Сервис запускаем..
		final Intent intentServices = new Intent(getActivity(), bar_Service.class);
		// Started on each onStart; bar_Service also owns the preferences file used for the saved
		// selection.
		getActivity().startService(intentServices);

		// Находим таблицу для добавления записей
		table = (LinearLayout) getActivity().findViewById(R.id.rowsContainer);

		waitProgress = new ProgressDialog(getActivity());

		// The selection is stored in bar_Service's preferences file, not in a file of this
		// fragment.
		mSetting  = getActivity().getSharedPreferences(bar_Service.BAR_SERVICE_SETTING, Context.MODE_PRIVATE);

		// Так, панель для редактирования
		//
		// Текст который ¤вл¤етс¤ описанием записи, делаем его прокручиваемым
		TextView ptDescript = (TextView) getActivity().findViewById(R.id.mainactivity_Desript);
		// A scrolling movement method lets a long description scroll inside its fixed box.
		ptDescript.setMovementMethod(new ScrollingMovementMethod(){});
		RatingView ratingView = (RatingView) getActivity().findViewById(R.id.mainactivity_Rating);
		// The preview rating is display only; edits go through dataEdit.
		ratingView.setEnabled(false);

		LinearLayout panelName = (LinearLayout) getActivity().findViewById(R.id.mainactivity_panelInfo);
		editPanel = (RelativeLayout) getActivity().findViewById(R.id.mainactivity_floatEditPanel); 
		// Starts disabled so HideEditPanel ignores it until the show animation completes.
		editPanel.setEnabled(false);
		// A long press on the preview header opens the edit panel, but only when it is hidden and
		// selectId points at an existing row, so delete and edit always have a row to act on.
		panelName.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View view)
			{	
				// Показываем панель, если она скрыта и есть выделенная строка
				if (editPanel.getVisibility()==RelativeLayout.INVISIBLE 
					 && selectId>=0 
					 && selectId<table.getChildCount()) {

					Animation animShowPanel = AnimationUtils.loadAnimation(getActivity(), R.anim.show_panel);
					animShowPanel.setAnimationListener(new Animation.AnimationListener(){
						// Enabling here, then scheduling a hide in 5000 ms, makes the panel close
						// by itself after five seconds unless hidden earlier.
						public void onAnimationEnd(Animation animation){
							editPanel.setEnabled(true); 
							HideEditPanel(5000);
						}

						@Override
						public void onAnimationRepeat(Animation animation){}

						@Override
						public void onAnimationStart(Animation animation){editPanel.setVisibility(View.VISIBLE);}
					});
					editPanel.startAnimation(animShowPanel);
				}

				return true;
			}
		});
		ImageView bttnDelete = (ImageView) getActivity().findViewById(R.id.mainactivity_buttonDelete);
		// Asks for confirmation, then deletes the note and the weather and fishing rows that
		// reference its guid.
		bttnDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// Delay 0 starts the hide right away on the timer thread.
				HideEditPanel(0);

				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle("Удаление данных");
				dlg.setIcon(R.drawable.ic_warning);
				// The row is captured when the dialog opens, so the confirmation deletes the row
				// named in the message.
				final RowDataView row = (RowDataView) table.getChildAt(selectId);
				dlg.setMessage("Удалить строку id = " + row.getID() + "?");
				dlg.setPositiveButton("Удалить", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The guid is read first because the weather and fishing rows are keyed by
						// guid, not by _id.
						SQLiteDatabase db=mDBHelper.getWritableDatabase();
						// Находим квид для удаление доп-информации
						String rowGuid = "";
						String querty="SELECT "+"guid"+" FROM "+"note"+" WHERE "+"_id"+"="+row.getID();
						Cursor curNote= db.rawQuery(querty,null);
						try {
							curNote.moveToFirst();
							rowGuid=curNote.getString(curNote.getColumnIndex("guid"));
						} finally {
							curNote.close();
						}
						// Удаляем основную инфу и данные о погоде и рыбалке
						db.delete("note","_id"+"="+row.getID(),null);
						// The note row is deleted before these, but its guid was already read, so
						// the dependent rows can still be found.
						db.delete("weather","note"+"='"+rowGuid+"'" ,null);
						db.delete("fishing","note"+"='"+rowGuid+"'" ,null);
						
						// After closing, the view at selectId is removed and SelectRow(selectId)
						// selects the row that moved up into that slot; for example, deleting
						// position 1 of 3 selects the former position 2, while deleting the last
						// row leaves no row selected.
						db.close();

						
						// Удалем строку из таблицы
						table.removeViewAt(selectId);
						
						// Выделяем элемент под удаленным
						SelectRow(selectId);
					}});
				dlg.setNegativeButton("Отмена", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}});
				dlg.setCancelable(true);
				dlg.show();
			}
		});
		
		ImageView btnEdit = (ImageView) getActivity().findViewById(R.id.mainactivity_buttonEdit);
		// Copies the current preview into dataEdit, shows it in a dialog, and on apply writes
		// note, weather and fishing changes back to the database.
		btnEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{

				// Hidden without the animation; the panel stays enabled, and a pending timer then
				// finds it not VISIBLE and does nothing.
				editPanel.setVisibility(RelativeLayout.INVISIBLE);
				// Clearing first keeps weather values from a previously edited note out of this
				// edit.
				dataEdit.clearWeather();
				// Забираем информацию из превью
				RowDataView row = (RowDataView) table.getChildAt(selectId);
				// The editor is filled from the preview views, not from the database, so it shows
				// exactly what ShowPreview displayed.
				dataEdit.setRowId(row.getID());

				// Укладываем данные из текущей записи
				TextView txtName=(TextView)getActivity().findViewById(R.id.mainactivity_Name);
				dataEdit.setCaption(txtName.getText().toString());

				dataEdit.setRating(ratingView.Rating());

				// Переносим погодные данные в форму редактирования
				final WeatherView weatherView = (WeatherView) getActivity().findViewById(R.id.mainactivity_Weather);
				dataEdit.setWeatherId(weatherView.getWeatherId());
				dataEdit.setTemperatute(weatherView.getTemperature());
				dataEdit.setWetherIcon(weatherView.getWetherIcon());
				dataEdit.setWindDeg(weatherView.getWindDeg());
				dataEdit.setWindSpeed(weatherView.getWindSpeed());

				LinearLayout fishContainer = (LinearLayout) getActivity().findViewById(R.id.mainactivity_FishContainer);

				dataEdit.clearFishContainer();

				// fishContainer alternates FishView rows and plain separator views; the exact
				// class check skips the separators.
				for (int i=0; i<fishContainer.getChildCount(); i++){
					if (fishContainer.getChildAt(i).getClass().equals(FishView.class)){
						dataEdit.addFishRow((FishView)fishContainer.getChildAt(i));
					}
				}


				TextView txtDesript=(TextView)getActivity().findViewById(R.id.mainactivity_Desript);
				dataEdit.setDescription(txtDesript.getText().toString());

				// Делаем форму редактированива
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle("Редактирование данных");
				dlg.setIcon(R.drawable.ic_edit);

				// A new frame is used on each open; dataEdit is removed from it on both buttons so
				// it has no parent the next time it is added, because a View can have only one
				// parent.
				frameDateEdit = new FrameLayout(getActivity());
				frameDateEdit.addView(dataEdit);

				dlg.setView(frameDateEdit);

				dlg.setPositiveButton("Применить", new DialogInterface.OnClickListener(){
					// Writes the edit back, then reloads the preview from the database through
					// SelectRow.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Записываем в БД данные с формы редактирования
						// 
						// Начнем с превью..

						RowDataView row = (RowDataView) table.getChildAt(selectId);

						// The list row is updated in place as well, so its caption and rating
						// change without reloading the whole list.
						String locationName = dataEdit.getCaption();
						int rating = dataEdit.getRating(); 
						String description = dataEdit.getDescription(); 

						row.setFishLocation(locationName);
						row.setRating(rating);

						SQLiteDatabase db=mDBHelper.getWritableDatabase();

						ContentValues updateValues=new ContentValues();
						updateValues.put("locationname",locationName);
						updateValues.put("rating",rating);
						updateValues.put("description",description);
						String whereClause="_id"+"="+row.getID();
						db.update("note",updateValues,whereClause,null);

						// Данные по погоде
						float temperature = dataEdit.getTemperature();
						String wetherIcon = dataEdit.getWetherIcon();
						float windDeg = dataEdit.getWindDeg();
						float windSpeed = dataEdit.getWindSpeed();


						// The note's guid is taken from weatherView, where ShowPreview stored it;
						// new weather and fishing rows are linked to the note by it.
						String rowGuid=weatherView.getRowGuid();

						updateValues=new ContentValues();
						updateValues.put("temperature",temperature);
						updateValues.put("icon",wetherIcon);
						updateValues.put("winddeg",windDeg);
						updateValues.put("windspeed",windSpeed);


						// -1 means the note had no weather row when the preview was shown, so one
						// is inserted; otherwise the existing row is updated by its _id.
						if (dataEdit.getWeatherId()==-1) {
							updateValues.put("note",rowGuid);
							db.insert("weather",null,updateValues);
						}
						else {
							whereClause="_id"+"="+dataEdit.getWeatherId();
							db.update("weather",updateValues,whereClause,null);
						}

						// Each catch row follows the same rule as weather: a data id of -1 means
						// insert with the guid, any other value means update by _id.
						ArrayList<FishRowView> fishRowViews = dataEdit.getFishRows();
						FishRowView curRow;

						// Заносим изменения
						for (int i=0; i<fishRowViews.size(); i++) {
							curRow = fishRowViews.get(i);
							updateValues=new ContentValues();
							int dataId=curRow.getDataId();

							updateValues.put("fish",curRow.getFishID());
							updateValues.put("cathing",curRow.getCathingId());
							updateValues.put("minweigth",curRow.getWeigthMin());
							updateValues.put("maxweigth",curRow.getWeigthMax());
							updateValues.put("count",curRow.getCount());

							if (dataId==-1) {
								updateValues.put("note",rowGuid);
								db.insert("fishing",null,updateValues);
							}
							else {
								whereClause="_id"+"="+dataId;
								db.update("fishing",updateValues,whereClause,null);
							}
						}

						// Находим данные которые надо удалить
						for (int i=0; i<dataEdit.deletesFish.size(); i++) {
							curRow = dataEdit.deletesFish.get(i);
							// Rows removed in the editor but never saved still have id -1 and have
							// nothing to delete.
							if (curRow.getDataId()!=-1) {
								whereClause="_id"+"="+curRow.getDataId();
								db.delete("fishing",whereClause,null);
							}
						}
						db.close();
						// Cleared after saving so the next edit does not delete these rows again.
						dataEdit.deletesFish.clear();

						frameDateEdit.removeView(dataEdit);

						// Rereads the preview so it shows what was saved, including new _id values
						// for inserted rows.
						SelectRow(selectId);

					}});
				dlg.setNegativeButton("Отмена", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						// Discarding also drops the pending deletions, so cancelled removals never
						// reach the database.
						dataEdit.deletesFish.clear();

						frameDateEdit.removeView(dataEdit);
					}});
				// Not cancelable, so the dialog can only close through a button that detaches
				// dataEdit.
				dlg.setCancelable(false);

				dlg.create(); 
				dlg.show();
			}}); 
			
			// Считываем данные из базы..
			UpdateData.run();

			// Closes a map loading dialog that ShowMapLoadrogres may have opened.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	
	
	/**
	 * Schedules the panel to hide after delay milliseconds, but only while the panel is enabled; a
	 * disabled panel is hidden or still being shown.
	 */
	private void HideEditPanel(long delay){
		
		// Теперь нужно закрыть панель редактирования..
		if (editPanel.isEnabled()) {
			// A new Timer per call; the task cancels it after running once.
			final Timer t = new Timer();
			t.schedule (new TimerTask(){
					@Override
					public void run(){
						// The state is checked again when the timer fires, because the panel may
						// have been hidden in the meantime; the animation is started through
						// handler because TimerTask runs on a timer thread. The one-shot timer's
						// thread then ends.
						if (editPanel.getVisibility()==View.VISIBLE && editPanel.isEnabled())
						 handler.sendEmptyMessage(0);
						t.cancel();}
						 
				},delay);
		}
	}

	/**
	 * Selects the row at rowIndex and deselects all others. An index outside the list selects
	 * nothing, leaves selectId unchanged and still saves the index.
	 */
	private void SelectRow(int rowIndex)
	{
		// The preview is cleared before the loop so an out-of-range index leaves it empty instead
		// of showing the previous note.
		ClearPreview();
		RowDataView row;
		// Выделяем елемент на который нажали
		for (int i=0; i<table.getChildCount(); i++) {
			row = (RowDataView) table.getChildAt(i);


			// For example, with 3 rows and rowIndex 1, rows 0 and 2 are deselected and row 1 is
			// selected and previewed.
			if (i==rowIndex) {		
				row.Select(true);
				// ...и обновляем окошко с данными
				ShowPreview(row.getID());

				selectId = rowIndex;
				// Changing the selection closes the edit panel so its actions never apply to a
				// note other than the one shown.
				HideEditPanel(0);

			}
			else
			{
				row.Select(false);
			}

		}

		// Saved even when nothing matched, so the next reload restores the same index.
		SaveSelectIndex(rowIndex);
	}

	/**
	 * apply() writes the preferences in the background; the in-memory value is visible to the next
	 * read right away.
	 */
	public void SaveSelectIndex(int indexRow) {
	    SharedPreferences.Editor edit = mSetting.edit();
        edit.putInt(SETTING_SELECT_ROW, indexRow);
        edit.apply();
	}
	
	/**
	 * Resets every preview view to its empty state; a count of "0 шт." means no catches.
	 */
	private void ClearPreview() {
		// Очищаем панель просмотра
		// 
		// Наименование место ловли
		TextView txtName=(TextView)getActivity().findViewById(R.id.mainactivity_Name);
		txtName.setText("");

		// Рейтинг..
		RatingView ratingView = (RatingView) getActivity().findViewById(R.id.mainactivity_Rating);
		ratingView.setRating(0);

		// Отображение данных по погоде
		final WeatherView weatherView = (WeatherView) getActivity().findViewById(R.id.mainactivity_Weather);
		weatherView.ClearData();

		// Информация по рыбалке
		final TextView txtFishCount = (TextView) getActivity().findViewById(R.id.mainactivity_FishCount);

		txtFishCount.setText("0 шт.");

		LinearLayout fishContainer = (LinearLayout) getActivity().findViewById(R.id.mainactivity_FishContainer);
		fishContainer.removeAllViews();

		// Описание.
		TextView txtDescript = (TextView) getActivity().findViewById(R.id.mainactivity_Desript);
		txtDescript.setText("");
	}
	
	/**
	 * Fills the preview for note _id id: the note row gives name, rating, barometer, moon age,
	 * description and guid, and the guid then selects the weather row and the fishing rows.
	 */
	private void ShowPreview(int id) {
		TextView txtName;
		RatingView ratingView;
		LinearLayout fishContainer;
		TextView txtFishCount;

		String rowGuid;
		
		// ShowPreview also clears on its own, so callers other than SelectRow get an empty preview
		// when the note is missing.
		ClearPreview();
		
		// The helper's database is closed at the end; each caller opens it again.
		SQLiteDatabase db=mDBHelper.getReadableDatabase();
		
		
		// Запрос данных записи
		String querty="SELECT * FROM "+"note"+" WHERE "+"_id"+"="+id;
		Cursor curNote=db.rawQuery(querty,null);

		try {
			// A missing note leaves the preview cleared and does nothing else.
			if (curNote.getCount() > 0)
			{

				curNote.moveToFirst();

				// Информация по записи
				String cellValue=curNote.getString(curNote.getColumnIndex("locationname"));
				if (cellValue!=null)
				{

					txtName=(TextView)getActivity().findViewById(R.id.mainactivity_Name);
					txtName.setText(cellValue);
				}


				ratingView = (RatingView) getActivity().findViewById(R.id.mainactivity_Rating);
				// Rating, barometer and moon age are set even when null in the database;
				// Cursor.getInt and getFloat then return 0.
				ratingView.setRating(curNote.getInt(curNote.getColumnIndex("rating")));

				final WeatherView weatherView1 = (WeatherView) getActivity().findViewById(R.id.mainactivity_Weather);
				weatherView1.setBar(curNote.getFloat(curNote.getColumnIndex("barometr")));
				weatherView1.setMoonAge(curNote.getFloat(curNote.getColumnIndex("moonage")));

				TextView txtDescript=(TextView)getActivity().findViewById(R.id.mainactivity_Desript);
				cellValue=curNote.getString(curNote.getColumnIndex("description"));
				if (cellValue!=null)
				{

					txtDescript.setText(cellValue);
				}



				// Теперь получаем информацию о рыбалке и погоде
				//
				// В записи есть рид, с помощую которого можем получит данные и рыбалке 
				//
				rowGuid=curNote.getString(curNote.getColumnIndex("guid"));

				// запрос на получение данных
				querty="SELECT * FROM "+"weather"+" WHERE "+"note"+"='"+rowGuid+"'";
				// At most one weather row per note is expected; only the first row is read.
				Cursor curWeather=db.rawQuery(querty,null);

				// Without weather, ClearData resets the view, and the weather id read later by the
				// edit dialog decides between insert and update.
				if (curWeather.getCount()>0)
				{
					try
					{
						curWeather.moveToFirst();
						weatherView1.setWeatherId(curWeather.getInt(curWeather.getColumnIndex("_id")));
						weatherView1.setTemperatute(curWeather.getFloat(curWeather.getColumnIndex("temperature")));
						weatherView1.setWindDeg(curWeather.getFloat(curWeather.getColumnIndex("winddeg")));
						weatherView1.setWindSpeed(curWeather.getFloat(curWeather.getColumnIndex("windspeed")));
						weatherView1.setSunrise(curWeather.getLong(curWeather.getColumnIndex("sunrise")));
						weatherView1.setSunset(curWeather.getLong(curWeather.getColumnIndex("sunset")));

						cellValue=curWeather.getString(curWeather.getColumnIndex("icon"));
						if (cellValue!=null)
						{
							weatherView1.setWetherIcon(cellValue);
						}

					}
					finally
					{
						curWeather.close();
					}
				}
				else {
					weatherView1.ClearData();
					curWeather.close();
				}


				// Stored on the view so the edit dialog can link new weather and fishing rows to
				// this note.
				weatherView1.setRowGuid(rowGuid);


				fishContainer = (LinearLayout) getActivity().findViewById(R.id.mainactivity_FishContainer);
				txtFishCount = (TextView) getActivity().findViewById(R.id.mainactivity_FishCount);
				FishView fv;
				// count sums the counts of all fishing rows; for example, rows with 3 and 2 give
				// "5 шт.".
				int count=0,count1;

				// Запрос на получение данных по уловам
				querty="SELECT * FROM "+"fishing"+" WHERE "+"note"+"='"+rowGuid+"'";
				Cursor curFish=db.rawQuery(querty,null);

				if (curFish.getCount()>0)
				{
					try
					{
						curFish.moveToFirst();

						while (!curFish.isAfterLast())
						{
							fv = new FishView(getActivity());


							fv.setDataId(curFish.getInt(curFish.getColumnIndex("_id")));
							fv.setFishId(curFish.getInt(curFish.getColumnIndex("fish")));
							fv.setCathingId(curFish.getInt(curFish.getColumnIndex("cathing")));
							fv.setMinWeight(curFish.getFloat(curFish.getColumnIndex("minweigth")));
							fv.setMaxWeigth(curFish.getFloat(curFish.getColumnIndex("maxweigth")));
							// The row's own count goes to its view, and the running total to
							// count.
							count1=curFish.getInt(curFish.getColumnIndex("count"));count+=count1;
							fv.setCount(count1);

							// Each catch row is 30 dp high, converted to pixels for this device.
							Toolbar.LayoutParams lp=new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,(int)Functions.convertDpToPixel(30,getActivity()));
							fv.setLayoutParams(lp);

							fishContainer.addView(fv);

							// A 1 pixel separator follows every catch row; the edit dialog skips
							// these by class.
							View separate=new View(getActivity());
							lp=new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,1);
							separate.setLayoutParams(lp);
							separate.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.addDate_SaveButton_backColor_disable));
							fishContainer.addView(separate);

							curFish.moveToNext();
						}
					}
					finally
					{
						curFish.close();
					}
				}
				else curFish.close();
				// Set only when the note exists; otherwise ClearPreview's "0 шт." remains.
				txtFishCount.setText(count+" шт.");
			}
		} catch (Exception e){
			// Errors while reading are only logged; the preview keeps whatever was filled before
			// the error.
			Log.d("!Read prewier data",e.getMessage());
		} finally {
			curNote.close();
		}

		db.close();
	}
	
	/**
	 * Shows an error message; the dialog can only be closed with its button.
	 */
	private void AlertMessage(String mes) {
		AlertDialog.Builder aDlg = new AlertDialog.Builder(getActivity());
		aDlg.setIcon(R.drawable.ic_error);
		aDlg.setTitle("Что то пошло не так!");
		aDlg.setMessage(mes);
		aDlg.setNegativeButton("Закрыть",null);
		aDlg.setCancelable(false);
		aDlg.show();
	}
	
	/**
	 * Shows an information message with an OK button; back or outside taps do not close it.
	 */
	private void InfoMessage(String title,String mes){
		AlertDialog.Builder aDlg = new AlertDialog.Builder(getActivity());
		aDlg.setIcon(R.drawable.ic_info);
		aDlg.setTitle(title);
		aDlg.setMessage(mes);
		aDlg.setPositiveButton("OK",null);
		aDlg.setCancelable(false);
		aDlg.show();
	}
	
	/**
	 * Opens a dialog that the end of onStart closes if it is still set.
	 */
	private void ShowMapLoadrogres(){
		// Показ прогреса..
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setTitle("Загрузка карты");
		progressDialog.show();
	}
	

	/**
	 * Pairs with the registration in onStart, so the receiver is registered only between start and
	 * stop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		getActivity().unregisterReceiver(resiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only TASK_CODE_DATALIST_NEW_MARKER is handled; other request codes are ignored.
		switch (requestCode){
			// TASK_CODE_DATALIST_NEW_MARKER triggers a full reload, and the first row is selected
			// instead of the saved index.
			case StartActyvity.TASK_CODE_DATALIST_NEW_MARKER:
				UpdateData.run();
				// SelectRow(0) saves index 0 before the queued messages of UpdateData are handled,
				// so message 4 reads 0 and selects the newest row once the list is rebuilt.
				SelectRow(0);

				break;
		}
	}
}
