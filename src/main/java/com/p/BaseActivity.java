/*
 * Checks a set of runtime permissions and reports one boolean outcome, tagged with the caller's
 * type string, through the abstract onRequestPermissions. From API 23, only the denied permissions
 * are requested, and they are kept in request_pres. The result callback removes each granted one
 * and reports success only when none are left. Below API 23, or when nothing is denied, success is
 * reported at once, before checkSelfPermissions returns.
 */
package com.p;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity {

    // 权限管理
    private String request_type = "";
    /**
     * Request code for requestPermissions. A result with any other code is reported as a failure.
     */
    public static final int REQUEST_PREMISSIONS = 786542;
    private List<String> request_pres;

    /**
     * 检查权限是否申请
     */
    public void checkSelfPermissions(String type, String[] pres) {
        // Only one type is kept, so a second check started before the first result arrives changes
        // the type reported for both.
        request_type = type;
        List<String> requestList = new ArrayList<String>();
        // 检测权限是否被开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String pre : pres) {
                if (checkSelfPermission(pre) == PackageManager.PERMISSION_DENIED) {
                    requestList.add(pre);
                }
            }
            // Example: for pres {CAMERA, RECORD_AUDIO} with CAMERA already granted, only
            // RECORD_AUDIO is requested and stored as pending.
            if (requestList.size() > 0) {
                String[] requestArray = new String[requestList.size()];
                requestList.toArray(requestArray);
                request_pres = requestList;
                requestPermissions(requestArray, REQUEST_PREMISSIONS);
            } else {
                onRequestPermissions(request_type, true);
            }
        } else
            onRequestPermissions(request_type, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 当用户点击是否允许使用权限时触发
        if (requestCode == REQUEST_PREMISSIONS) {
            // 判断是否拥有全部的权限
            int num = request_pres.size();
            // Both arrays must match the pending count, so an interrupted request that returns
            // empty arrays counts as a failure.
            if (permissions.length == num && grantResults.length == num) {
                String each;
                for (int i = 0; i < num; i++) {
                    each = permissions[i];
                    // 判断权限是否获取
                    if (request_pres.contains(each) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        request_pres.remove(each);
                    }
                }
                if (request_pres.size() <= 0) {
                    request_pres = null;
                    onRequestPermissions(request_type, true);
                } else
                    onRequestPermissions(request_type, false);
            } else
                onRequestPermissions(request_type, false);
        } else
            onRequestPermissions(request_type, false);
        // The subclass callback has already run by the time the superclass handler is called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 权限请求结果回调
     */
    public abstract void onRequestPermissions(String type, boolean isSuccess);
}
