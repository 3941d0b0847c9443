package com.selvavel.roqia_almass;

import android.os.AsyncTask;

// TODO issue 6: plainest compiling form.
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]>
{
}
