/*
 * Reads one cached capability record from the content provider at CONTENT_URI into a new instance,
 * copying the _id, version, data and parms columns into the public fields. When the provider
 * returns no cursor or no rows, the caller gets null instead of an instance.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class IjPrinterCapabilityData
{
	public static final String DB_NAME = "canon.IjCsPrinterCapabilityData2";
	public static final String DB_TABLE = "capability";
	public static final int DB_VERSION = 2;
	public static final Uri CONTENT_URI = Uri.parse("content://canon.ij.printer.capability.data2");
	public static final int ID = 0;

	public interface Columns extends BaseColumns
	{
		String VERSION = "version";
		String DATA = "data";
		String PARMS = "parms";
	}

	/**
	 * A field left at -1 or null means its column was not present in the row that was read.
	 */
	public int id = -1;
	public int version = -1;
	public byte[] data = null;
	public byte[] parms = null;

	public static IjPrinterCapabilityData loadDataFrom(Context context)
	{
		IjPrinterCapabilityData result = new IjPrinterCapabilityData();

		// Appends id 1 (ID + 1) to CONTENT_URI, so the query targets the row with that id.
		Uri uri = ContentUris.withAppendedId(CONTENT_URI, ID + 1);
		ContentResolver resolver = context.getContentResolver();

		final Cursor cursor = resolver.query(uri, null, null, null, null);

		if(cursor != null)
		{
			// Every row overwrites the same fields, so if several rows come back the last one
			// wins. Columns with other names are ignored.
			if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					for(int i = 0; i < cursor.getColumnCount(); i++)
					{
						String columnName = cursor.getColumnName(i);

						if(Columns._ID.equals(columnName))
						{
							// _id and version are read as strings and parsed. toInt turns text
							// that does not parse, including null, into -1, the same value as a
							// field that was never read.
							result.id = toInt(cursor.getString(i));
						}
						else if(Columns.VERSION.equals(columnName))
						{
							result.version = toInt(cursor.getString(i));
						}
						else if(Columns.DATA.equals(columnName))
						{
							result.data = cursor.getBlob(i);
						}
						else if(Columns.PARMS.equals(columnName))
						{
							result.parms = cursor.getBlob(i);
						}
					}
				} while(cursor.moveToNext());
				cursor.close();

				return result;
			}
			else
			{
				cursor.close();
			}
		}

		return null;
	}

	private static int toInt(String source)
	{
		int result;

		try
		{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so both cases end up as -1.
			result = Integer.parseInt(source);
		}
		catch(NumberFormatException e)
		{
			result = -1;
		}

		return result;
	}
}
