// Stand-in for Play services' ConnectionResult: only a parameter type; the stand-in client never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
}
