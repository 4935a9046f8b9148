package com.norroza;

import com.norroza.application.NorrozaBaseActivity;

/**
 * Placeholder until the people branch lands with the profile screen: the answer screens name it
 * as the target of a tap on a user. Only the type is used here.
 */
public class BrowseUserProfile extends NorrozaBaseActivity {
}
