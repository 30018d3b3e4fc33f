package com.prisalor.myroom.pro;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * Rows of the "More" dialog, one per entry of Items, at the positions MoreMainMenu.onClick
 * handles.
 */
class MyArrayAdapter extends ArrayAdapter<String>
{
	MyArrayAdapter(Activity context)
	{
		super(context, R.layout.more_menu_item, rows(context));
	}

	private static String[] rows(Activity context)
	{
		// Each label goes in at its Items index, so row order follows those constants, not these
		// lines; Items.num sets the row count.
		String[] rows = new String[Items.num];
		rows[Items.SETTINGS] = context.getString(R.string.settings);
		rows[Items.SAMPLE_PROJECT] = context.getString(R.string.sampleProject);
		rows[Items.TEMPLATES] = context.getString(R.string.templates);
		rows[Items.DETAILS] = context.getString(R.string.details);
		rows[Items.HELP] = context.getString(R.string.help);
		return rows;
	}
}
