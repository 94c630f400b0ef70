/*
 * Backs a screen that exports the app's note, weather and fishing tables to one binary file on
 * external storage, imports that file back, and deletes all three tables. Export and import each
 * run on a new thread and reach the shared ProgressDialog only through reverceHandler messages,
 * where what 0 dismisses, 1 sets the title, 2 sets the maximum and 3 sets the progress. onStart
 * must run first, because it fills the path fields and creates the dialogs that those threads use.
 * The file holds a header string and int, then three blocks (notes, weather, fishing), and each
 * block starts with a long giving the file offset where that block ends. Import adds only notes
 * whose guid is not already stored, plus the weather and fishing rows that refer to those notes.
 */
package ru.zenrevia.barometr;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The fields dlg, waitProgress, appFolder, folder and fileName are set on the UI thread in
 * onStart. The export and import threads then read them, so the buttons only work after onStart
 * has run.
 */
public class FragmentDBTools extends Fragment {

    /**
     * Deletes from fishing, weather and note in that order. A null where clause removes every row.
     * Although it is a Runnable, it is started with run() from the confirm button, so it executes
     * on the UI thread before that click handler returns.
     */
    private Runnable DeleteThead = new Runnable() {
        @Override
        public void run() {
            DBHelper dbHelper = new DBHelper(getActivity());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.delete("fishing",null,null);
                db.delete("weather",null,null);
                db.delete("note",null,null);
                InfoMessage("Удаление данных","Данные успешно удалены");
            }catch (Exception eu) {
                AlertMessage(eu.getMessage());
                // Returning here still runs the finally block, so the database is closed and
                // waitProgress is dismissed on failure as well as on success.
                return;
            }finally {
                db.close();
                handlerHideWaitProgress.sendEmptyMessage(0);
            }
        }
    };
    /**
     * Any message dismisses waitProgress, and its what value is ignored. Because it is created in
     * a field initializer, it is bound to the Looper of the thread that constructs the fragment.
     */
    private Handler handlerHideWaitProgress = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            waitProgress.dismiss();
        }
    };
    /**
     * Writes the export file. writeUTF of the six-letter header takes 8 bytes (a 2-byte length
     * plus 6 ASCII bytes) and the version int takes 4, so the first block's placeholder long sits
     * at offset 12. After each table, the block's end offset is written back into its placeholder,
     * and the next placeholder is written at that end offset. Each block therefore ends exactly
     * where the next block's long begins, which is what ImportThead relies on.
     */
    private Runnable ExportThead = new Runnable() {
        @Override
        public void run() {
            try {
                if(!Functions.IO.isExternalStorageWritable()) {
                    AlertMessage("Нет доступа к внешней памяти.");
                }else {
                    String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // The export and import threads both build this same path from the onStart
                    // resource strings, so they read and write the same file.
                    basePath += "/"+appFolder+"/"+folder+"/"+fileName;
                    File fhandle = new File(basePath);
                    // Missing parent folders are created first. createNewFile returns false if the
                    // file already exists, and the "rw" open then writes over the existing file
                    // starting at offset 0.
                    if(!fhandle.getParentFile().exists()) fhandle.getParentFile().mkdirs();
                    fhandle.createNewFile();
                    RandomAccessFile fOut = new RandomAccessFile(fhandle,"rw");
                    DBHelper dbHelper = new DBHelper(getActivity());
                    SQLiteDatabase db = dbHelper.getReadableDatabase();

                    // This string and the version 2 are exactly what ImportThead checks before it
                    // reads any block.
                    fOut.writeUTF("DbVer2");
                    fOut.writeInt(2);
                    // each block starts with a long that is later patched to the file offset of the block's end
                    long blockSize = fOut.getFilePointer();
                    // blockSize holds the placeholder's own offset (12 here), so that the end of
                    // the note rows can be patched into it later.
                    fOut.writeLong(blockSize);
                    String querty = "SELECT * FROM "+"note";
                    Cursor cursor = db.rawQuery(querty,null);
                    cursor.moveToFirst();
                    // What 1 sets the title and resets progress to 0, and what 2 sets the maximum
                    // to the row count. Each row then sends what 3 with the number of rows written
                    // so far.
                    Message message = Message.obtain(reverceHandler,1,"Экспорт данных 1/3");
                    reverceHandler.sendMessage(message);
                    message = Message.obtain(reverceHandler, 2, cursor.getCount(), 0);
                    reverceHandler.sendMessage(message);
                    // Column indexes are looked up once per cursor. getColumnIndex returns -1 for
                    // a column name that does not exist, and a get call with -1 then throws into
                    // the catch below.
                    int idLocationName = cursor.getColumnIndex("locationname");
                    int idLat = cursor.getColumnIndex("lat");
                    int idLon = cursor.getColumnIndex("lon");
                    int idAccuracy = cursor.getColumnIndex("accuracy");
                    int idDate = cursor.getColumnIndex("datecreate");
                    int idMoonAge = cursor.getColumnIndex("moonage");
                    int idBar = cursor.getColumnIndex("barometr");
                    int idRating = cursor.getColumnIndex("rating");
                    int idDesc = cursor.getColumnIndex("description");
                    int idGuid = cursor.getColumnIndex("guid");
                    int progress = 0;
                    // On an empty table, moveToFirst leaves the cursor past the end, so this loop
                    // is skipped and the block holds only its placeholder. For example, with no
                    // notes the long at 12 is patched to 20.
                    while(!cursor.isAfterLast()) {
                        String strVal;
                        // Null strings become empty because writeUTF throws NullPointerException
                        // on null. writeUTF also throws UTFDataFormatException above 65535 encoded
                        // bytes, which aborts the export through the catch.
                        strVal = cursor.getString(idLocationName);
                        if(strVal==null) strVal = "";
                        fOut.writeUTF(strVal);
                        // Each note record's field order and types must match, one for one, the
                        // reads in ImportThead's first loop.
                        fOut.writeFloat(cursor.getFloat(idLat));
                        fOut.writeFloat(cursor.getFloat(idLon));
                        fOut.writeInt(cursor.getInt(idAccuracy));
                        fOut.writeLong(cursor.getLong(idDate));
                        fOut.writeFloat(cursor.getFloat(idMoonAge));
                        fOut.writeFloat(cursor.getFloat(idBar));
                        fOut.writeInt(cursor.getInt(idRating));
                        strVal = cursor.getString(idDesc);
                        if(strVal==null) strVal = "";
                        fOut.writeUTF(strVal);
                        strVal = cursor.getString(idGuid);
                        if(strVal==null) strVal = "";
                        fOut.writeUTF(strVal);
                        progress++;
                        message = Message.obtain(reverceHandler,3,progress,0);
                        reverceHandler.sendMessage(message);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // Saves the block end, writes it into the placeholder at blockSize, then seeks
                    // back to the end and writes the next block's placeholder there. blockSize now
                    // points at that new placeholder.
                    long curPosition = fOut.getFilePointer();
                    fOut.seek(blockSize);
                    fOut.writeLong(curPosition);
                    blockSize = curPosition;
                    fOut.seek(curPosition);
                    fOut.writeLong(blockSize);
                    String querty1 = "SELECT * " +
                            " FROM "+ "weather";
                    cursor = db.rawQuery(querty1,null);
                    cursor.moveToFirst();
                    Message message1 = Message.obtain(reverceHandler,1,"Экспорт данных 2/3");
                    reverceHandler.sendMessage(message1);
                    message1 = Message.obtain(reverceHandler, 2, cursor.getCount(), 0);
                    reverceHandler.sendMessage(message1);
                    // Weather rows are linked to notes through their note column, which holds the
                    // note's guid. Import uses that guid to decide whether to keep each row.
                    int idGuid1 = cursor.getColumnIndex("note");
                    int idSpeed = cursor.getColumnIndex("windspeed");
                    int idDeg = cursor.getColumnIndex("winddeg");
                    int idIcon = cursor.getColumnIndex("icon");
                    int idSunrise = cursor.getColumnIndex("sunrise");
                    int idSunset = cursor.getColumnIndex("sunset");
                    int idTemp = cursor.getColumnIndex("temperature");
                    int progress1 = 0;
                    while (!cursor.isAfterLast()) {
                        String strVal;
                        strVal = cursor.getString(idGuid1);
                        if(strVal==null) strVal = "";
                        fOut.writeUTF(strVal);
                        fOut.writeFloat(cursor.getFloat(idSpeed));
                        fOut.writeFloat(cursor.getFloat(idDeg));
                        strVal = cursor.getString(idIcon);
                        if(strVal==null) strVal = "";
                        fOut.writeUTF(strVal);
                        fOut.writeLong(cursor.getLong(idSunrise));
                        fOut.writeLong(cursor.getLong(idSunset));
                        fOut.writeFloat(cursor.getFloat(idTemp));
                        progress1++;
                        message1 = Message.obtain(reverceHandler,3,progress1,0);
                        reverceHandler.sendMessage(message1);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // Same patching as after the note block. The weather block's end becomes the
                    // offset of the fishing block's placeholder.
                    long curPosition1 = fOut.getFilePointer();
                    fOut.seek(blockSize);
                    fOut.writeLong(curPosition1);
                    blockSize = curPosition1;
                    fOut.seek(curPosition1);
                    fOut.writeLong(blockSize);
                    String querty2 = "SELECT * " +
                            " FROM "+"fishing";
                    cursor = db.rawQuery(querty2,null);
                    cursor.moveToFirst();
                    Message message2 = Message.obtain(reverceHandler,1,"Экспорт данных 3/3");
                    reverceHandler.sendMessage(message2);
                    message2 = Message.obtain(reverceHandler, 2, cursor.getCount(), 0);
                    reverceHandler.sendMessage(message2);
                    // Fishing rows are also linked through the note column, which holds the note
                    // guid.
                    int idGuid2 = cursor.getColumnIndex("note");
                    int idFish = cursor.getColumnIndex("fish");
                    int idCount = cursor.getColumnIndex("count");
                    int idMax = cursor.getColumnIndex("maxweigth");
                    int idMin = cursor.getColumnIndex("minweigth");
                    int idCathing = cursor.getColumnIndex("cathing");
                    int progress2 = 0;
                    while (!cursor.isAfterLast()) {
                        String strVal;
                        strVal = cursor.getString(idGuid2);
                        if(strVal==null) strVal = "";
                        fOut.writeUTF(strVal);
                        fOut.writeInt(cursor.getInt(idFish));
                        fOut.writeInt(cursor.getInt(idCount));
                        fOut.writeFloat(cursor.getFloat(idMax));
                        fOut.writeFloat(cursor.getFloat(idMin));
                        fOut.writeInt(cursor.getInt(idCathing));
                        progress2++;
                        message2 = Message.obtain(reverceHandler,3,progress2,0);
                        reverceHandler.sendMessage(message2);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // The fishing block's end is patched in, but no further long is written, so
                    // the written data stops at this offset.
                    curPosition1 = fOut.getFilePointer();
                    fOut.seek(blockSize);
                    fOut.writeLong(curPosition1);
                    // The file and database are closed only on this path. The info dialog is
                    // posted to the UI thread and appears after the progress dialog is dismissed
                    // in finally.
                    fOut.close();
                    db.close();
                    InfoMessage("Экспорт данных","Экспорт успешно завершен.");
                }
            }catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null" for the log.
                // AlertMessage then receives the raw message, which may be null.
                Log.d("!Export data",String.valueOf(ex.getMessage()));
                AlertMessage(ex.getMessage());
            }finally {
                // Posts what 0 on every exit, including the early storage alert, so dlg is always
                // dismissed.
                reverceHandler.sendEmptyMessage(0);
            }
        }
    };
    /**
     * Reads the file back block by block. It inserts notes whose guid is not yet in the note
     * table, then inserts weather and fishing rows only when their note guid belongs to a note
     * inserted in this run.
     */
    private Runnable ImportThead = new Runnable() {
        @Override
        public void run() {
            try {
                DBHelper dbHelper;
                SQLiteDatabase db;
                Message message;
                if(!Functions.IO.isExternalStorageWritable()) {
                    AlertMessage("Нет доступа к внешней памяти.");
                    // Returning inside try still runs finally, which dismisses dlg.
                    return;
                }
                String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                basePath += "/"+appFolder+"/"+folder+"/"+fileName;
                File fhandle = new File(basePath);
                if(!fhandle.exists()) {
                    AlertMessage("Не найден файл данных.");
                    return;
                }
                RandomAccessFile fOut = new RandomAccessFile(fhandle,"r");
                dbHelper = new DBHelper(getActivity());
                db = dbHelper.getReadableDatabase();
                // Checks the header before anything else. A file shorter than the header makes
                // readUTF throw EOFException, which is handled by the catch below.
                String dbName = fOut.readUTF();
                if(!"DbVer2".equals(dbName)) {
                    AlertMessage("Файл данных не совместим с текущей базой данных");
                    fOut.close();
                    db.close();
                    return;
                }
                int dbVersion = fOut.readInt();
                if(2 == dbVersion) {
                    Message message1 = Message.obtain(reverceHandler,1,"Импорт данных");
                    reverceHandler.sendMessage(message1);
                    // For import, the progress maximum is the file length in bytes, and each
                    // record reports the current file pointer. Both values are cast to int.
                    message = Message.obtain(reverceHandler,2,(int)fhandle.length(),0);
                    reverceHandler.sendMessage(message);
                    ArrayList<String> listGuid = new ArrayList<>();
                    // Existing guids are collected before any insert. Null guids are skipped, so
                    // they never block an imported note.
                    String querty = "SELECT "+ "guid" +" FROM "+"note";
                    Cursor cursor = db.rawQuery(querty,null);
                    cursor.moveToFirst();
                    int idGuid = cursor.getColumnIndex("guid");
                    String strVal;
                    while (!cursor.isAfterLast()){
                        strVal = cursor.getString(idGuid);
                        if(strVal!=null) listGuid.add(strVal);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // The readable handle is closed, and a writable one is opened for the inserts.
                    db.close();
                    db = dbHelper.getWritableDatabase();
                    // guids of notes inserted by this import; weather and fishing rows are taken only for them
                    ArrayList<String> writeList = new ArrayList<String>();
                    // nextBlock is the offset where the note block ends. Records are read until
                    // the file pointer reaches it, so a record layout that differs from the
                    // export's would misalign every later read.
                    long nextBlock = fOut.readLong();
                    while (fOut.getFilePointer()<nextBlock){
                        String locationName = fOut.readUTF();
                        float lat = fOut.readFloat();
                        float lon = fOut.readFloat();
                        int accuracy = fOut.readInt();
                        long date = fOut.readLong();
                        float moonAge = fOut.readFloat();
                        float bar = fOut.readFloat();
                        int rating = fOut.readInt();
                        String desc = fOut.readUTF();
                        String guid = fOut.readUTF();
                        boolean isWrite = true;
                        // A linear scan over guids that existed before the import. listGuid is not
                        // updated in this loop, so a guid repeated inside the file is inserted,
                        // and added to writeList, once per copy.
                        for(int i=0;i<listGuid.size();i++) {
                            if(guid.equals(listGuid.get(i))) {
                                isWrite = false;
                                break;
                            }
                        }
                        if(isWrite) {
                            writeList.add(guid);
                            ContentValues content = new ContentValues();
                            content.put("locationname",locationName);
                            content.put("lat",lat);
                            content.put("lon",lon);
                            content.put("accuracy",accuracy);
                            content.put("datecreate",date);
                            content.put("moonage",moonAge);
                            content.put("barometr",bar);
                            content.put("rating",rating);
                            content.put("description",desc);
                            content.put("guid",guid);
                            db.insert("note",null,content);
                        }
                        message1 = Message.obtain(reverceHandler,3,(int)fOut.getFilePointer(),0);
                        reverceHandler.sendMessage(message1);
                    }
                    // After the loop the pointer sits at the old nextBlock, which is the weather
                    // block's placeholder long.
                    nextBlock = fOut.readLong();
                    while (fOut.getFilePointer()<nextBlock) {
                        String guid = fOut.readUTF();
                        float speed = fOut.readFloat();
                        float deg = fOut.readFloat();
                        String icon = fOut.readUTF();
                        long sunrise = fOut.readLong();
                        long sunset = fOut.readLong();
                        float temp = fOut.readFloat();
                        // A weather row is kept only if its guid is in writeList. For example, if
                        // the file holds notes A and B and the table already has A, then A's
                        // weather is skipped and B's is inserted.
                        boolean isWrite = false;
                        for(int i=0;i<writeList.size();i++) {
                            if(guid.equals(writeList.get(i))) {
                                isWrite = true;
                                break;
                            }
                        }
                        if(isWrite) {
                            ContentValues content = new ContentValues();
                            content.put("note",guid);
                            content.put("windspeed",speed);
                            content.put("winddeg",deg);
                            content.put("icon",icon);
                            content.put("sunrise",sunrise);
                            content.put("sunset",sunset);
                            content.put("temperature",temp);
                            db.insert("weather",null,content);
                        }
                        message1 = Message.obtain(reverceHandler,3,(int)fOut.getFilePointer(),0);
                        reverceHandler.sendMessage(message1);
                    }
                    // The fishing block is filtered the same way. Its end long marks where the
                    // written data stops.
                    nextBlock = fOut.readLong();
                    while (fOut.getFilePointer()<nextBlock) {
                        String guid = fOut.readUTF();
                        int fish = fOut.readInt();
                        int count = fOut.readInt();
                        float max = fOut.readFloat();
                        float min = fOut.readFloat();
                        int cathing = fOut.readInt();
                        boolean isWrite = false;
                        for(int i=0;i<writeList.size();i++) {
                            if(guid.equals(writeList.get(i))) {
                                isWrite = true;
                                break;
                            }
                        }
                        if(isWrite) {
                            ContentValues content = new ContentValues();
                            content.put("note",guid);
                            content.put("fish",fish);
                            content.put("count",count);
                            content.put("maxweigth",max);
                            content.put("minweigth",min);
                            content.put("cathing",cathing);
                            db.insert("fishing",null,content);
                        }
                        message1 = Message.obtain(reverceHandler,3,(int)fOut.getFilePointer(),0);
                        reverceHandler.sendMessage(message1);
                    }
                    // Both handles are closed only after all three blocks have been read.
                    db.close();
                    fOut.close();
                    InfoMessage("Импорт данных","Импорт успешно завершен.\n\nДля применения изменений необходимо перезапустить приложение.");
                }else {
                    // The header string matched but the version int was not 2, so nothing is read
                    // or inserted.
                    AlertMessage("Файл данных не совместим с текущей версией базой данных");
                    fOut.close();
                    db.close();
                    return;
                }

            }catch (Exception ex){
                Log.d("!Import data",String.valueOf(ex.getMessage()));
                AlertMessage(ex.getMessage());
            }finally {
                reverceHandler.sendEmptyMessage(0);
            }

        }
    };
    /**
     * Runs on the Looper that created it and applies the export and import threads' messages to
     * dlg. Any what value outside 0 to 3 is ignored.
     */
    private Handler reverceHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dlg.dismiss();
                    break;
                case 1:
                    String title = (String)msg.obj;
                    // Resetting progress here lets one dialog show several phases in turn, as the
                    // export's three tables do.
                    dlg.setProgress(0);
                    dlg.setTitle(title);
                    break;
                case 2:
                    dlg.setMax(msg.arg1);
                    break;
                case 3:
                    dlg.setProgress(msg.arg1);
                    break;

            }
        }
    };
    /**
     * dlg is shared by export and import and shows progress for whichever one is running.
     * waitProgress is used only while deleting.
     */
    private ProgressDialog dlg;
    private ProgressDialog waitProgress;
    private String appFolder;
    private String folder;
    private String fileName;

    /**
     * The returned layout must contain the three buttons and the path text that onStart looks up
     * through the activity.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dbadmintivity,container,false);
    }

    @Override
    public void onStart() {
        super.onStart();
        TextView pathTextView = (TextView)getActivity().findViewById(R.id.db_activity_pathText);
        Resources myRes = getResources();
        appFolder = myRes.getString(R.string.db_admin_app_folder);
        folder = myRes.getString(R.string.db_admin_folder);
        fileName = myRes.getString(R.string.db_admin_dataFile);
        // Shows the path relative to external storage, built from the same three strings that the
        // threads use.
        pathTextView.setText("../"+appFolder+"/"+folder+"/"+fileName);
        // A new dialog is created on every onStart, and the click handlers use whichever one is
        // current.
        dlg = new ProgressDialog(getActivity());
        Button btnExport = (Button)getActivity().findViewById(R.id.db_activity_btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.setIcon(R.drawable.ic_file_upload);
                dlg.setTitle("Экспорт данных 1/3");
                dlg.setCancelable(false);
                dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog is shown before the thread starts, so the first progress messages
                // always find it visible.
                dlg.show();
                // The export runs on its own thread; reverceHandler carries its progress back to
                // the dialog.
                new Thread(ExportThead).start();
            }
        });
        Button btnImport = (Button)getActivity().findViewById(R.id.db_activity_btnImport);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.setIcon(R.drawable.ic_file_download);
                dlg.setTitle("Импорт в базу данных");
                dlg.setCancelable(false);
                dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dlg.show();
                // The import also runs on its own thread.
                new Thread(ImportThead).start();
            }
        });
        waitProgress = new ProgressDialog(getActivity());
        Button btnDeleteAll = (Button)getActivity().findViewById(R.id.db_activity_deleteAll);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alDlg = new AlertDialog.Builder(getActivity());
                alDlg.setTitle("Удаление данных");
                alDlg.setIcon(R.drawable.ic_warning);
                alDlg.setMessage("Вы действительно хотите удалить все данные из базы данных?");
                // A null listener means choosing "No" only closes the dialog.
                alDlg.setNegativeButton("Нет",null);
                alDlg.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        waitProgress.setTitle("Удаление данных");
                        waitProgress.setMessage("Подождите немного");
                        waitProgress.setIcon(R.drawable.ic_delete);
                        waitProgress.show();
                        // run() is called directly, so the deletion happens synchronously here.
                        // The dismiss message is only handled after this click handler returns.
                        DeleteThead.run();
                    }
                });
                alDlg.setCancelable(false);
                alDlg.show();
            }
        });
    }

    /**
     * Shows a modal error dialog. msg may be null when an exception has no message. Export and
     * import call it from their threads, so the dialog is shown on the UI thread.
     */
    private void AlertMessage(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder aDlg = new AlertDialog.Builder(getActivity());
                aDlg.setIcon(R.drawable.ic_error);
                aDlg.setTitle("Что то пошло не так!");
                aDlg.setMessage(msg);
                aDlg.setNegativeButton("Закрыть", null);
                aDlg.setCancelable(false);
                aDlg.show();
            }
        });
    }
    /**
     * Shows a modal information dialog through runOnUiThread. It is called from the worker threads
     * and from DeleteThead on the UI thread; in the latter case runOnUiThread runs the block
     * immediately.
     */
    private void InfoMessage(final String title,final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder aDlg = new AlertDialog.Builder(getActivity());
                aDlg.setIcon(R.drawable.ic_info);
                aDlg.setTitle(title);
                aDlg.setMessage(msg);
                aDlg.setPositiveButton("OK", null);
                aDlg.setCancelable(false);
                aDlg.show();
            }
        });
    }
}
