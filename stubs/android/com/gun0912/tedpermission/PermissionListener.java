/*
 * Stand-in for com.gun0912.tedpermission.PermissionListener (TedPermission 1.x; the versions with
 * this API are not served).
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
