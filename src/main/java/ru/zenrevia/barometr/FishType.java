/*
 * Maps a fish id to a display name and a picture. The id is an index into the values array, and
 * entry 0 serves as the fallback. setId recomputes both the text and the bitmap on every call,
 * decoding a fresh bitmap from resources each time, so getText and getBitmap always match the
 * current id. getSortedIndex returns the ids ordered by name for use in lists, with id 0 kept
 * first.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

public class FishType {
    private String[] values = {"Неизвестно", "Форель", "Голавль", "Жерех", "Карась", "Золотой карась", "Карп", "Лещ", "Налим", "Окунь", "Плотва",
            "Щука", "Сом", "Судак", "Толстолобик", "Угорь", "Бёрш", "Сазан", "Чехонь", "Густера", "Краснопёрка"};
    private int mId;
    private Context mContext;
    private Bitmap mBitmap;
    private String mText;

    public FishType(Context context)
    {
        mId = 0;
        mContext = context;
        mText = GetValue(mId);
        mBitmap = GetImage(mId);
    }

    public int Count() { return values.length;}
    public Bitmap getBitmap() {
        return mBitmap;
    }
    public String getText() {
        return mText;
    }
    public int getId() {
        return mId;
    }
    public void setId(int id) {
        this.mId = id;
        this.mText = GetValue(mId);
        this.mBitmap = GetImage(mId);
    }

    private String GetValue(int index)
    {
        // An out-of-range id gives an empty name, and GetImage falls through to its default
        // drawable. For example, setId(25) yields the text "" and the uncnow image.
        String res = (index < 0 || index >= values.length) ? "" : values[index];
        return res;
    }

    private Bitmap GetImage(int index)
    {
        Bitmap res;
        // The default branch covers id 0 and every id outside 1..20.
        switch (index)
        {
            case 1:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.forel);break;
            case 2:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.golavl);break;
            case 3:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.jereh);break;
            case 4:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.karas);break;
            case 5:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.karas_gold);break;
            case 6:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.karp);break;
            case 7:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.leshh);break;
            case 8:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nalim);break;
            case 9:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.okun);break;
            case 10:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.plotva);break;
            case 11:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.shuka);break;
            case 12:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.som);break;
            case 13:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sudak);break;
            case 14:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tolstolobik);break;
            case 15:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ugrja);break;
            case 16:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sudak);break;
            case 17:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cazan);break;
            case 18:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chehonka);break;
            case 19:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gustera);break;
            case 20:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.krasnoperka);break;
            default:res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.uncnow);break;
        }
        return res;
    }

    public int[] getSortedIndex()
    {
        // Builds "name_id" keys for ids 1..Count()-1, sorts them by String natural order, then
        // reads the id back from the part after "_". Each name must contain no underscore for
        // split to find the id. With the 21 entries here, arr holds 20 keys and res holds 21 ids,
        // with res[0] pinned to 0.
        String arr[] = new String[Count()-1];
        for(int i=0;i<arr.length;i++)
        {
            arr[i] = values[i+1]+"_"+(i+1);
        }
        Arrays.sort(arr);
        int res[] = new int[Count()];
        res[0] = 0;
        for(int i=1;i<Count();i++)
        {
            String index = arr[i-1].split("_")[1];
            res[i] = Integer.parseInt(index);
        }
        return res;
    }

}
