/*
 * Wraps Android runtime permission checks for an Activity. Below API 23 (M) permissions are
 * granted at install, so hasPermission reports true and requestPermissions does nothing. From M
 * on, only permissions not yet granted are passed to the system request.
 */
package com.galtenor.yungame.weiduan.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Granted permissions are filtered out first, so the system prompt lists only missing ones,
     * and no request is made when all are granted. Results arrive in the activity's
     * onRequestPermissionsResult with request code 0, which is how this request is told apart from
     * others.
     */
    public static void requestPermissions(Activity activity, List<String> permissions) {
        Log.i("PermissionUtils", "requestPermission : " + permissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPermissions = new ArrayList<>();
            for (String permission : permissions) {
                int permissionResult = activity.checkSelfPermission(permission);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionUtils", "no permission:" + permission);
                    requestPermissions.add(permission);
                } else {
                    Log.d("PermissionUtils", "have permission:" + permission);
                }
            }
            if(!requestPermissions.isEmpty()){
                // The list is copied into an array because Activity.requestPermissions takes a
                // String[].
                String[] permissionArray = new String[requestPermissions.size()];
                for(int i = 0; i < requestPermissions.size(); i++){
                    permissionArray[i] = requestPermissions.get(i);
                }
                activity.requestPermissions(permissionArray, 0);
            }
        }
    }

    public static boolean hasPermission(Activity activity, String permission){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionResult = activity.checkSelfPermission(permission);
            hasPermission = permissionResult == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }
}
