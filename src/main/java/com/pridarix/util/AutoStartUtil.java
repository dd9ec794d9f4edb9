/*
 * Opens a vendor-specific settings screen where the user can allow the app to be restarted
 * automatically after it is killed in the background. The device's brand and product strings
 * select one list of candidate activities. Each candidate is launched in list order through an
 * explicit intent until one starts. A device that matches no list gets a short toast instead.
 */
package com.pridarix.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.logging.DeviceUtil;
import app.logging.LogUtils;
import app.notify.CrashLogger;

/**
 * 用于打开杀后台后设置自动重启应用的Activity界面
 */

public class AutoStartUtil {

	/**
	 * Each vendor test checks both product and brand, ignoring case, and the first matching branch
	 * wins, so a device whose strings fit two vendors uses the earlier branch; the model is only
	 * logged.
	 */
	public static void openAutoStartSettings(Context context) {
		String brand = DeviceUtil.getBrand();
		String product = DeviceUtil.getProduct();
        String model = DeviceUtil.getModel();
		LogUtils.logDebug("OpenAutoStartUtil", "手机品牌brand：" + brand + "，厂商product：" + product + "，型号model：" + model);

		// Starts empty only so the variable is definitely assigned; every branch below either
		// replaces it or returns before the loop.
		ComponentEntry[] entries = new ComponentEntry[0];

		// Calling equalsIgnoreCase on the literal means a null brand or product just fails the
		// match instead of throwing.
		if ("huawei".equalsIgnoreCase(product) || "huawei".equalsIgnoreCase(brand)) {
			// 华为
			entries = ComponentEntry.huaweiEntries;
		} else if ("oppo".equalsIgnoreCase(product) || "oppo".equalsIgnoreCase(brand)) {
			// oppo
			entries = ComponentEntry.oppoEntries;
		} else if ("vivo".equalsIgnoreCase(product) || "vivo".equalsIgnoreCase(brand)) {
			// vivo
			entries = ComponentEntry.vivoEntries;
		} else if ("xiaomi".equalsIgnoreCase(product) || "xiaomi".equalsIgnoreCase(brand)) {
			// 小米
			entries = ComponentEntry.xiaomiEntries;
		} else if ("meizu".equalsIgnoreCase(product) || "meizu".equalsIgnoreCase(brand)) {
			// 魅族
			entries = ComponentEntry.meizuEntries;
		} else if ("samsung".equalsIgnoreCase(product) || "samsung".equalsIgnoreCase(brand)) {
			// 三星
			entries = ComponentEntry.samsungEntries;
		} else if ("360".equalsIgnoreCase(product) || "360".equalsIgnoreCase(brand)) {
			// 奇酷
			entries = ComponentEntry.qikuEntries;
		} else if ("immo".equalsIgnoreCase(product) || "immo".equalsIgnoreCase(brand)) {
			// 步步高
			entries = ComponentEntry.eebbkEntries;
		} else if ("smartisan".equalsIgnoreCase(product) || "smartisan".equalsIgnoreCase(brand)) {
			// 锤子
			entries = ComponentEntry.smartisanEntries;
		} else if ("CMDC".equalsIgnoreCase(product) || "CMCC".equalsIgnoreCase(brand)) {
			// 中国移动
			entries = ComponentEntry.cmccEntries;
		} else {
			// 未适配的机型，提示用户无法打开
			Toast.makeText(context, "抱歉，无法打开自启动设置界面", Toast.LENGTH_SHORT).show();
			// No candidate is tried for unmatched devices, so the toast is the only feedback they
			// get.
			return;
		}

		// Stops at the first entry that launches, so later entries act only as fallbacks; if every
		// entry fails the user sees nothing and the failures reach only CrashLogger.
		for (ComponentEntry entry : entries) {
			if (tryStartActivity(context, entry.packageName, entry.className)) {
				break;
			}
		}
	}

	/**
	 * Returns true only when startActivity returned without throwing; an absent or non-exported
	 * component surfaces as an exception such as ActivityNotFoundException or SecurityException,
	 * which is logged and turned into false so the caller moves on to the next entry.
	 */
	private static boolean tryStartActivity(Context context, String packageName, String className) {
		Intent intent = new Intent();
		// Needed when the context is not an Activity, since the platform will not start an
		// activity from such a context without a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LogUtils.logDebug("OpenAutoStartUtil", packageName + "/" + className);
		boolean started = false;
		try {
			// ComponentName does not check that the package or class exists; an unknown target
			// fails only at startActivity.
			intent.setComponent(new ComponentName(packageName, className));
			context.startActivity(intent);
			started = true;
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
		return started;
	}

	/**
	 * Pairs the package and class of one explicit activity target; all instances are created in
	 * the static arrays below.
	 */
	private static class ComponentEntry {
		String packageName;
		String className;

		private ComponentEntry(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}

		// 各厂商自启动管理界面的包名和类名，按顺序依次尝试

        static final ComponentEntry[] huaweiEntries = {
                new ComponentEntry("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                new ComponentEntry("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                new ComponentEntry("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity")
        };

        static final ComponentEntry[] oppoEntries = {
                new ComponentEntry("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                new ComponentEntry("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity")
        };

        static final ComponentEntry[] vivoEntries = {
                new ComponentEntry("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity"),
                new ComponentEntry("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity")
        };

        /**
         * Holds a single entry, so on these devices a failed launch leaves no fallback and nothing
         * is shown.
         */
        static final ComponentEntry[] xiaomiEntries = {
                new ComponentEntry("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        };

        static final ComponentEntry[] meizuEntries = {
                new ComponentEntry("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
                new ComponentEntry("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity")
        };

        /**
         * The third entry uses a different package name from the first two, so it is reached only
         * after both of those fail to launch.
         */
        static final ComponentEntry[] samsungEntries = {
                new ComponentEntry("com.samsung.android.sm", "com.samsung.android.sm.ui.ram.RamActivity"),
                new ComponentEntry("com.samsung.android.sm", "com.samsung.android.sm.ui.dashboard.SmartManagerDashBoardActivity"),
                new ComponentEntry("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity")
        };

        /**
         * The second entry targets the stock com.android.settings package, so it is tried when the
         * first package's activity cannot be started, and the third package comes last.
         */
        static final ComponentEntry[] qikuEntries = {
                new ComponentEntry("com.qiku.android.security", "com.qiku.android.security.ui.activity.protection.ProtectAppActivity"),
                new ComponentEntry("com.android.settings", "com.android.settings.Settings$AppAndNotificationDashboardActivity"),
                new ComponentEntry("com.yulong.android.coolsafe", "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity")
        };

        /**
         * Chosen by the "immo" branch, and its single entry leaves no fallback.
         */
        static final ComponentEntry[] eebbkEntries = {
                new ComponentEntry("com.eebbk.bbksafe", "com.eebbk.bbksafe.module.permission.PermissionActivity")
        };

        /**
         * The last entry again targets com.android.settings, so it is tried only after both
         * screens in the first package fail.
         */
        static final ComponentEntry[] smartisanEntries = {
                new ComponentEntry("com.smartisanos.security", "com.smartisanos.security.PermissionsActivity"),
                new ComponentEntry("com.smartisanos.security", "com.smartisanos.security.PackagesOverview"),
                new ComponentEntry("com.android.settings", "com.android.settings.fuelgauge.appBatteryUseOptimization.AppBatteryUseOptimizationActivity")
        };

        /**
         * Selected by the last branch, which compares product with one literal and brand with
         * another.
         */
        static final ComponentEntry[] cmccEntries = {
                new ComponentEntry("com.cmdc.phonekeeper", "com.cmdc.phonekeeper.PhoneKeeperMainActivity")
        };
	}
}
