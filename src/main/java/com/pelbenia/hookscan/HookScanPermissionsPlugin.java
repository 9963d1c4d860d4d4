/*
 * Reports Android location, camera and notification permissions to the web layer of a Capacitor
 * app, requests them, and opens system settings pages. getStatus and each request method resolve
 * with the same JSObject built by permissionStatus(). That object merges the runtime
 * checkSelfPermission result with the alias state Capacitor tracks. A request method resolves at
 * once when a dialog cannot change anything: the hardware or location services are missing, or the
 * permission is already granted or denied. Otherwise beginRequest claims the single
 * requestInFlight flag, and the matching @PermissionCallback clears it before resolving. Static
 * helpers hold the state-to-string mapping and need no Context.
 */
package com.pelbenia.hookscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Each alias groups manifest permissions, so the location alias asks for coarse and fine together
 * in one request. The alias constants below are the names passed to getPermissionState and
 * requestPermissionForAlias.
 */
@CapacitorPlugin(name = "HookScanPermissions", permissions = {
	@Permission(alias = HookScanPermissionsPlugin.LOCATION, strings = {
		android.Manifest.permission.ACCESS_COARSE_LOCATION,
		android.Manifest.permission.ACCESS_FINE_LOCATION,
	}),
	@Permission(alias = HookScanPermissionsPlugin.CAMERA, strings = android.Manifest.permission.CAMERA),
	@Permission(alias = HookScanPermissionsPlugin.NOTIFICATIONS, strings = android.Manifest.permission.POST_NOTIFICATIONS)
})
public class HookScanPermissionsPlugin extends Plugin {

	static final String LOCATION = "location";

	static final String CAMERA = "camera";

	static final String NOTIFICATIONS = "notifications";

	// Only one system permission dialog may be open at a time.
	private boolean requestInFlight;

	// True only for a non-null activity that is neither finishing nor destroyed. It guards dialogs
	// and settings launches and is also reported as canOpenSettings.
	private static boolean activityAvailable(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	// A null state or any RuntimeException from Capacitor is read as PROMPT, so building the
	// status never throws and canRequest stays true in that case.
	private PermissionState aliasPermissionState(String alias) {
		try {
			PermissionState state = getPermissionState(alias);
			return state != null ? state : PermissionState.PROMPT;
		} catch (RuntimeException e) {
			return PermissionState.PROMPT;
		}
	}

	// Only the two prompt states allow a dialog. GRANTED and DENIED both return false.
	private boolean canRequest(String alias) {
		PermissionState state = aliasPermissionState(alias);
		return state == PermissionState.PROMPT || state == PermissionState.PROMPT_WITH_RATIONALE;
	}

	// A null state maps to "unavailable", and any state not matched above falls through to
	// "denied".
	public static String permissionStateText(PermissionState state) {
		if (state == null) return "unavailable";
		if (state == PermissionState.GRANTED) return "granted";
		if (state == PermissionState.PROMPT_WITH_RATIONALE) return "prompt-with-rationale";
		if (state == PermissionState.PROMPT) return "prompt";
		return "denied";
	}

	private String permissionStatus(String alias, String manifestPermission) {
		return permissionStatus(hasRuntimePermission(manifestPermission), aliasPermissionState(alias));
	}

	// A runtime grant overrides the alias state: (true, DENIED) gives "granted" and (false,
	// PROMPT) gives "prompt".
	public static String permissionStatus(boolean runtimeGranted, PermissionState declaredState) {
		if (runtimeGranted) return "granted";
		return permissionStateText(declaredState);
	}

	// A fine grant wins over a coarse one, and coarse alone reports "limited": (false, true,
	// PROMPT) gives "limited".
	public static String locationStatus(boolean fineGranted, boolean coarseGranted, PermissionState declaredState) {
		if (fineGranted) return "granted";
		if (coarseGranted) return "limited";
		return permissionStateText(declaredState);
	}

	// Synchronized so that clearing the flag pairs with the check-and-set block in beginRequest.
	private synchronized void finishRequest() {
		requestInFlight = false;
	}

	// Each callback clears the busy flag before resolving, and it returns the full status for all
	// permissions, not only the one requested.
	@PermissionCallback
	private void locationPermissionCallback(PluginCall call) {
		finishRequest();
		call.resolve(permissionStatus());
	}

	@PermissionCallback
	private void cameraPermissionCallback(PluginCall call) {
		finishRequest();
		call.resolve(permissionStatus());
	}

	@PermissionCallback
	private void notificationPermissionCallback(PluginCall call) {
		finishRequest();
		call.resolve(permissionStatus());
	}

	// Clears the flag so that a request which never reached its callback does not leave later
	// requests rejected as PERMISSION_BUSY.
	@Override
	public void handleOnDestroy() {
		finishRequest();
		super.handleOnDestroy();
	}

	private void beginRequest(
		PluginCall call,
		String alias,
		String callbackName
	) {
		// The check and the set share one lock, so two concurrent calls cannot both pass; the
		// second call is rejected with PERMISSION_BUSY.
		synchronized (this) {
			if (requestInFlight) {
				call.reject("Another permission request is already open", "PERMISSION_BUSY");
				return;
			}
			requestInFlight = true;
		}
		// Each failure path clears the flag before rejecting. On success the flag stays set until
		// the named callback runs.
		try {
			if (activityAvailable(getActivity())) {
				// callbackName must name one of the @PermissionCallback methods above.
				requestPermissionForAlias(alias, call, callbackName);
			} else {
				finishRequest();
				call.reject("HookScan is not active enough to show a permission request", "PERMISSION_ACTIVITY_UNAVAILABLE");
			}
		} catch (RuntimeException e) {
			finishRequest();
			call.reject("Android could not open the permission request", "PERMISSION_REQUEST_FAILED", e);
		}
	}

	private boolean hasRuntimePermission(String manifestPermission) {
		return ContextCompat.checkSelfPermission(getContext(), manifestPermission) == PackageManager.PERMISSION_GRANTED;
	}

	private String locationStatus() {
		return locationStatus(
			hasRuntimePermission(android.Manifest.permission.ACCESS_FINE_LOCATION),
			hasRuntimePermission(android.Manifest.permission.ACCESS_COARSE_LOCATION),
			aliasPermissionState(LOCATION)
		);
	}

	// A missing LocationManager or an exception counts as services off, which the status reports
	// as locationSettingsRequired true.
	private boolean locationServicesEnabled() {
			LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) return false;
			try {
				return LocationManagerCompat.isLocationEnabled(manager);
			} catch (RuntimeException e) {
				return false;
			}
	}

	// FEATURE_CAMERA_ANY matches a front, back or external camera.
	private boolean cameraAvailable() {
		PackageManager packageManager = getContext().getPackageManager();
		return packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	// The app-level notification switch wins once the runtime permission is granted or not
	// needed: disabled then reports "denied". Android 13 and later keep the switch off until the
	// permission is granted, so before that the permission's own state is reported. Below the
	// runtime permission level, enabled means "granted".
	private String notificationStatus() {
		Context context = getContext();
		boolean appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
		// Pending means API 33 or later with POST_NOTIFICATIONS not yet granted. For example, on
		// API 33 with the switch off and no grant the code falls through to "prompt", while on API
		// 30 with the switch off it returns "denied".
		if (!appNotificationsEnabled && !notificationPermissionPending()) return "denied";
		if (!notificationRuntimePermissionRequired()) return "granted";
		return permissionStatus(NOTIFICATIONS, android.Manifest.permission.POST_NOTIFICATIONS);
	}

	private boolean notificationRuntimePermissionRequired() {
		return notificationRuntimePermissionRequired(Build.VERSION.SDK_INT);
	}

	private boolean notificationPermissionPending() {
		return notificationRuntimePermissionRequired() && !hasRuntimePermission(android.Manifest.permission.POST_NOTIFICATIONS);
	}

	// TIRAMISU is API level 33, the first level that needs the POST_NOTIFICATIONS runtime
	// permission.
	public static boolean notificationRuntimePermissionRequired(int sdkInt) {
		return sdkInt >= Build.VERSION_CODES.TIRAMISU;
	}

	private boolean permanentlyDenied(String alias) {
		return aliasPermissionState(alias) == PermissionState.DENIED;
	}

	// Computes each value once per call. The CanRequest and PermanentlyDenied flags are false
	// whenever the permission is already usable, or whenever it does not apply on this device.
	private JSObject permissionStatus() {
		JSObject status = new JSObject();
		String location = locationStatus();
		// "limited" counts as usable, so a coarse-only grant offers no further location request.
		boolean locationUsable = "granted".equals(location) || "limited".equals(location);
		boolean locationServicesOn = locationServicesEnabled();
		boolean cameraFeatureAvailable = cameraAvailable();
		String camera = cameraFeatureAvailable
			? permissionStatus(CAMERA, android.Manifest.permission.CAMERA)
			: "unavailable";
		String notifications = notificationStatus();
		boolean cameraGranted = "granted".equals(camera);
		boolean notificationsGranted = "granted".equals(notifications);
		boolean notificationsRuntimeRequired = notificationRuntimePermissionRequired();
		status.put("location", location);
		status.put("locationServices", locationServicesOn);
		// When services are off the UI must send the user to settings, because a permission dialog
		// cannot turn them on.
		status.put("locationSettingsRequired", !locationServicesOn);
		status.put("locationCanRequest", !locationUsable && canRequest(LOCATION));
		status.put("locationPermanentlyDenied", !locationUsable && permanentlyDenied(LOCATION));
		status.put("camera", camera);
		status.put("cameraAvailable", cameraFeatureAvailable);
		status.put("cameraCanRequest", cameraFeatureAvailable && !cameraGranted && canRequest(CAMERA));
		status.put("cameraPermanentlyDenied", cameraFeatureAvailable && !cameraGranted && permanentlyDenied(CAMERA));
		// Photos are always reported as granted; access goes through the photo picker.
		status.put("photos", "granted");
		status.put("photoPicker", true);
		status.put("notifications", notifications);
		// Below API 33 there is no runtime permission, so both notification request flags stay
		// false there.
		status.put("notificationsCanRequest",
			notificationsRuntimeRequired && !notificationsGranted && canRequest(NOTIFICATIONS));
		status.put("notificationsPermanentlyDenied",
			notificationsRuntimeRequired && !notificationsGranted && permanentlyDenied(NOTIFICATIONS));
		// True when notifications are switched off and the runtime grant is not what is missing,
		// so only the settings page can turn them back on.
		status.put("notificationsBlocked",
			!notificationPermissionPending() && !NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
		status.put("canOpenSettings", activityAvailable(getActivity()));
		return status;
	}

	// Resolves with {opened: true} once startActivity returns. If the intent cannot be started,
	// the RuntimeException becomes a SETTINGS_UNAVAILABLE rejection.
	private void openSettings(PluginCall call, Intent intent) {
		Activity activity = getActivity();
		if (!activityAvailable(activity)) {
			call.reject("Android Settings is unavailable while HookScan is closing", "SETTINGS_UNAVAILABLE");
			return;
		}
		try {
				activity.startActivity(intent);
				JSObject result = new JSObject();
				result.put("opened", true);
				call.resolve(result);
		} catch (RuntimeException exception) {
				call.reject("Android Settings could not be opened", "SETTINGS_UNAVAILABLE", exception);
		}
	}

	@PluginMethod
	public void getStatus(PluginCall call) {
		call.resolve(permissionStatus());
	}

	@PluginMethod
	public void requestLocation(PluginCall call) {
		// With services off the call resolves with the status instead of prompting, and the caller
		// sees locationSettingsRequired.
		if (!locationServicesEnabled()) {
			call.resolve(permissionStatus());
			return;
		}
		String status = locationStatus();
		// Only the prompt states reach beginRequest. A "denied" result resolves without a dialog,
		// which leaves openAppSettings as the way forward.
		if ("granted".equals(status) || "limited".equals(status) || "denied".equals(status)) {
			call.resolve(permissionStatus());
			return;
		}
		beginRequest(call, LOCATION, "locationPermissionCallback");
	}

	@PluginMethod
	public void openLocationSettings(PluginCall call) {
		openSettings(call, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@PluginMethod
	public void requestCamera(PluginCall call) {
		// Without any camera, "unavailable" is returned in the status rather than a dialog.
		if (!cameraAvailable()) {
			call.resolve(permissionStatus());
			return;
		}
		String status = permissionStatus(CAMERA, android.Manifest.permission.CAMERA);
		if ("granted".equals(status) || "denied".equals(status)) {
			call.resolve(permissionStatus());
			return;
		}
		beginRequest(call, CAMERA, "cameraPermissionCallback");
	}

	@PluginMethod
	public void requestNotifications(PluginCall call) {
		// Below API 33 notifications need no dialog, so the current status is returned.
		if (!notificationRuntimePermissionRequired()) {
			call.resolve(permissionStatus());
			return;
		}
		String status = permissionStatus(NOTIFICATIONS, android.Manifest.permission.POST_NOTIFICATIONS);
		if ("granted".equals(status) || "denied".equals(status)) {
			call.resolve(permissionStatus());
			return;
		}
		beginRequest(call, NOTIFICATIONS, "notificationPermissionCallback");
	}

	@PluginMethod
	public void openAppSettings(PluginCall call) {
		// The package URI opens this app's own details page in Settings.
		openSettings(call, new Intent(
			Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", getContext().getPackageName(), null)
		));
	}
}
