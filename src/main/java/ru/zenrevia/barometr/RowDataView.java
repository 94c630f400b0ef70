/*
 * A list row that inflates the row_date layout into itself and fills its child views: id, location
 * text, formatted date, a read-only star rating and a selection background. Each setter looks its
 * child up by id on every call, so the layout must contain all these ids.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RowDataView extends RelativeLayout
{
	public RowDataView(Context context)
	{
		super(context);
		initComponent();
	}

	public RowDataView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initComponent();
	}

	private void initComponent()
	{
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);

		li.inflate(R.layout.row_date, this);

		RatingView rating = (RatingView) findViewById(R.id.row_rating);
		// Disabled so the touch handler in RatingView never changes a displayed rating.
		rating.setEnabled(false);
	}

	//--------------------------------------------------------
	public int getID()
	{
		TextView rowId = (TextView) findViewById(R.id.row_id);
		String val = rowId.getText().toString();
		int i = -1;
		try
		{
			// The id round-trips through the TextView text written by setID; empty or non-numeric
			// text yields -1.
			i = Integer.parseInt(val);
		}
		catch(Exception ex)
		{
			i = -1;
		}
		return i;
	}

	//--------------------------------------------------------
	public void setID(int id)
	{
		TextView rowId = (TextView) findViewById(R.id.row_id);
		rowId.setText("" + id);
	}

	//--------------------------------------------------------
	public void setFishLocation(String fishLocation)
	{
		String s = fishLocation;
		if( s == null )
			s = "";

		TextView rowName = (TextView) findViewById(R.id.row_fishName);
		rowName.setText(s);
	}

	//--------------------------------------------------------
	public void setDate(long time)
	{
        // Formats in the device's default time zone and locale as year.month.day followed by
        // 24-hour time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        Date date = new Date(time);

		TextView rowDate = (TextView) findViewById(R.id.row_date);
		rowDate.setText(df.format(date));
	}

	//--------------------------------------------------------
	public void setRating(int rating)
	{
		RatingView ratingView = (RatingView) findViewById(R.id.row_rating);
		// This also calls the RatingView listener, if one is set, each time the row is filled.
		ratingView.setRating(rating);
	}

	//--------------------------------------------------------
	public void Select(boolean flag)
	{
		int curColor ;

		if( flag )
			curColor = ContextCompat.getColor(getContext(), R.color.row_select);
		else
			curColor = Color.WHITE;

		LinearLayout row = (LinearLayout) findViewById(R.id.rowDate_linearLayout);
		// The colour goes on the inner LinearLayout rather than on this view; unselected rows are
		// plain white.
		row.setBackgroundColor(curColor);
	}

	//--------------------------------------------------------
}
