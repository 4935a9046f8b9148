/*
 * Gives subclasses one Utilities, JSONParser and Gson per fragment instance, created at
 * construction, matching the helper fields of the base activity.
 */
package com.norroza.application;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.norroza.json.JSONParser;
import com.norroza.utilities.Utilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Fragment counterpart of NorrozaBaseActivity. norrozaApplication and mixpanel are not assigned
 * here.
 */
public class NorrozaBaseFragment extends Fragment {

    protected Utilities utilities                   = new Utilities();
    protected JSONParser jsonParser                 = new JSONParser();
    protected Gson gson                             = new Gson();

    protected NorrozaApplication norrozaApplication;
    public MixpanelAPI mixpanel;
}
