/*
 * Holds Facebook SDK response data in three public static fields that live as long as the process;
 * the class adds no behaviour to Application.
 */
package com.norroza.utilities;

import android.app.Application;

import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.List;

import org.json.JSONArray;

/** Static holders for Facebook response data */
public class GlobalClass extends Application {
	public static Response response;
	public static List<GraphUser> graphUsers;
	public static JSONArray dataArray ;
}
