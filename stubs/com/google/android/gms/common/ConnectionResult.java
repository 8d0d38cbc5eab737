// Stand-in for Play services' ConnectionResult (not served): only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
