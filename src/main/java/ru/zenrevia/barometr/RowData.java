/*
 * Holds one timestamped float reading, defaulting to 0 and 760, with a "date;value" text form that
 * toString writes and the String constructor parses back.
 */
package ru.zenrevia.barometr;

public class RowData
{
	private long mDate = 0;
	private float mValue = 760;

	public RowData()
	{

	}
	public RowData(long date, float value)
	{
		mDate = date;
		mValue = value;
	}
	public RowData(String value)
	{
		String[] vals = value.split(";");
		// Input without exactly two parts keeps the defaults; a non-numeric part throws
		// NumberFormatException.
		if( vals.length == 2 )
		{
			mDate = Long.parseLong(vals[0]);
			mValue = Float.parseFloat(vals[1]);
		}

	}
	public RowData(RowData row)
	{
		if( row != null )
		{
			mDate = row.getDate();
			mValue = row.getValue();
		}
	}

	public long getDate()
	{
		return mDate;
	}
	public float getValue()
	{
		return mValue;
	}
	public void SetData(long date, float value)
	{
		mDate = date;
		mValue = value;
	}

	//--------------------------------------------------------------------------------------------------------------
	public String toString()
	{
		return mDate + ";" + mValue;
	}

}
