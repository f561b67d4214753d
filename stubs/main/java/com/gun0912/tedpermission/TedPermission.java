// Stand-in for TedPermission 2.x (not served by the registries here), with only the members the app
// calls: check() asks the context for each permission, as ContextCompat.checkSelfPermission does,
// then calls the listener; when some are missing it shows the denied message first.
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

	public static Builder with(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context mContext;
		private PermissionListener mListener;
		private String mDeniedMessage;
		private String[] mPermissions = new String[0];

		Builder(Context context) {
			mContext = context;
		}

		public Builder setPermissionListener(PermissionListener listener) {
			mListener = listener;
			return this;
		}

		public Builder setDeniedMessage(String deniedMessage) {
			mDeniedMessage = deniedMessage;
			return this;
		}

		public Builder setPermissions(String... permissions) {
			mPermissions = permissions;
			return this;
		}

		public void check() {
			ArrayList<String> denied = new ArrayList<>();
			for (String permission : mPermissions) {
				if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
					denied.add(permission);
				}
			}
			if (denied.isEmpty()) {
				mListener.onPermissionGranted();
				return;
			}
			// Missing permissions are never requested here, unlike TedPermission, which asks the
			// user before reporting denial.
			if (mDeniedMessage != null) {
				new AlertDialog.Builder(mContext).setMessage(mDeniedMessage).setPositiveButton(android.R.string.ok, null).show();
			}
			mListener.onPermissionDenied(denied);
		}
	}
}
