/*
 * Shows the moon's phase for today and for any day picked on the calendar. onStart computes the
 * moon age for the current date, renders a 200 dp square image from the moon drawable for that
 * age, and sets the phase text. It then registers a calendar listener that repeats the same steps
 * for the selected date. The views are looked up on the activity, so they must already be inflated
 * when onStart runs.
 */
package ru.zenrevia.barometr;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class FragmentMoon extends Fragment {
    private ImageView moonView;
    private TextView moonTex;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_moon, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Calendar curDate = Calendar.getInstance();
        moonView = (ImageView)  this.getActivity().findViewById(R.id.moon_imageView);
        moonTex = (TextView) this.getActivity().findViewById(R.id.moon_Text);
        // Calendar.MONTH is zero-based, so it is shifted to 1-based. March is 2 and is passed as
        // 3.
        float age = (float) Functions.Moon_Calc.GetMoonAge(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH) + 1, curDate.get(Calendar.DAY_OF_MONTH));

        // The base drawable is decoded again each time an image is rendered.
        Bitmap img = Functions.Drawing.GetMoonImage((int)Functions.convertDpToPixel(200,this.getActivity()),
                (int)Functions.convertDpToPixel(200,this.getActivity()), age,
                BitmapFactory.decodeResource(getResources(), R.drawable.moon), this.getActivity());
        moonView.setImageBitmap(img);

        String mText = Functions.Moon_Calc.PhaseOfMoon(age);
        moonTex.setText(mText);

        CalendarView calendar = (CalendarView) this.getActivity().findViewById(R.id.moon_calendarView);
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView also reports months from zero, so the same +1 applies.
                float age = (float) Functions.Moon_Calc.GetMoonAge(year, month + 1, dayOfMonth);

                Bitmap img = Functions.Drawing.GetMoonImage((int)Functions.convertDpToPixel(200,FragmentMoon.this.getActivity()),
                        (int)Functions.convertDpToPixel(200,FragmentMoon.this.getActivity()), age,
                        BitmapFactory.decodeResource(FragmentMoon.this.getResources(), R.drawable.moon), FragmentMoon.this.getActivity());
                FragmentMoon.this.moonView.setImageBitmap(img);
                // Invalidates explicitly after the bitmap is swapped so the new phase is redrawn.
                FragmentMoon.this.moonView.invalidate();

                String mText = Functions.Moon_Calc.PhaseOfMoon(age);
                FragmentMoon.this.moonTex.setText(mText);
            }
        });
    }
}
