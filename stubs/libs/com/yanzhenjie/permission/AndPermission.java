// Stand-in for AndPermission's runtime-permission request chain. It cannot show the system
// permission prompt: start() only checks which of the named permissions are already held, then
// calls onGranted with all of them if every one is held, else onDenied with the missing ones.
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AndPermission {

    private final Context context;

    private AndPermission(Context context) {
        this.context = context;
    }

    public static AndPermission with(Context context) {
        return new AndPermission(context);
    }

    public Runtime runtime() {
        return new Runtime(context);
    }

    public static final class Runtime {
        private final Context context;

        Runtime(Context context) {
            this.context = context;
        }

        public Request permission(String... permissions) {
            return new Request(context, permissions);
        }
    }

    public static final class Request {
        private final Context context;
        private final List<String> permissions;
        private Action<List<String>> granted;
        private Action<List<String>> denied;

        Request(Context context, String[] permissions) {
            this.context = context;
            this.permissions = new ArrayList<>(Arrays.asList(permissions));
        }

        public Request onGranted(Action<List<String>> action) {
            granted = action;
            return this;
        }

        public Request onDenied(Action<List<String>> action) {
            denied = action;
            return this;
        }

        public void start() {
            List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                if (context.checkPermission(name, Process.myPid(), Process.myUid())
                        != PackageManager.PERMISSION_GRANTED) {
                    missing.add(name);
                }
            }
            if (missing.isEmpty()) {
                if (granted != null) granted.onAction(new ArrayList<>(permissions));
            } else if (denied != null) {
                denied.onAction(missing);
            }
        }
    }
}
