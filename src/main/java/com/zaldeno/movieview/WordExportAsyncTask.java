/*
 * An AsyncTask with no parameters or progress values and an Integer result.
 */
package com.zaldeno.movieview;

import android.os.AsyncTask;

public class WordExportAsyncTask extends AsyncTask<Void, Void, Integer> 
{
	
	@Override
	protected Integer doInBackground(Void... params) 
	{
		return null;
	}
	
	
}
