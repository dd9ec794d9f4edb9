/*
 * Routes the app launch. Each onStart reads a first-launch flag from private preferences. On first
 * launch it shows a non-cancelable privacy dialog: its links open the policy and agreement pages,
 * and its buttons either close the app or clear the flag and continue. Continuing checks the
 * phone-state and storage permissions and requests missing ones through EasyPermissions. It then
 * opens the main tabs for a valid session or the login screen, and finishes the splash.
 */
package com.pridarix.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.obvora.model.conference.SessionManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseActivity {
	/**
	 * Requested and checked as one set; onPermissionsGranted compares the granted count with this
	 * array's length.
	 */
	private final String[] requiredPermissions = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};
	
	private boolean holdSplash = false;
	private boolean keepSession = false;
	private boolean forceLogin = false;
	/**
	 * Kept so that onStart, which runs again when the activity returns to the front, does not open
	 * a second dialog while one is showing.
	 */
	private AlertDialog privacyDialog;
	
	public SplashActivity() {
		new Thread() {
			@Override
			public void run() {
				int milliseconds = 1500;
				int interval = 100;
				
				while (milliseconds > 0 || holdSplash) {
					SystemClock.sleep(interval);
					milliseconds -= interval;
				}
				
				goToNextPage();
			}
		};
	}
	
	/**
	 * 检测是否赋予了手机存储器的写与读的权限
	 */
	private void checkStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			enterHome();
		} else {
			if(EasyPermissions.hasPermissions(this, requiredPermissions)) {
				enterHome();
			} else {
				// The request code 17 comes back with the result in onPermissionsGranted or
				// onPermissionsDenied.
				EasyPermissions.requestPermissions(this, "没有设备存储权限，将无法正常使用",
						17, requiredPermissions);
			}
		}
	}
	
	/**
	 * Opens the main tabs when the session is kept or valid and login is not forced, otherwise the
	 * login screen, and finishes the splash in both cases.
	 */
	private void goToNextPage() {
		if ((keepSession || SessionManager.getInstance().isValid())
				&& !forceLogin) {
			MainTabActivity.start(activity);
		} else {
			LoginActivity.start(activity);
		}
		
		finish();
	}
	
	/**
	 * 首次使用应用弹出隐私相关警示
	 */
	private void showPrivacyDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		privacyDialog = dialog;
		// show() precedes setContentView on the window because AlertDialog installs its own layout
		// when first shown, which would replace content set earlier.
		dialog.show();
		dialog.setCancelable(false);
		
		Window window = dialog.getWindow();
		if (window != null) {
			window.setContentView(R.layout.dlg_privacy);
			window.setGravity(Gravity.CENTER);
		} else {
			return;
		}
		
		TextView tvDescription = (TextView) window.findViewById(R.id.tvDescription);
		TextView tvDisagree = (TextView) window.findViewById(R.id.tvDisagree);
		TextView tvAgree = (TextView) window.findViewById(R.id.tvAgree);
		
		String description = "    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是:\n" +
				" 1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n" +
				" 2. 约定我们的限制责任、免责条款;\n" +
				" 3.其他以颜色或加粗进行标识的重要条款。\n" +
				"如您对以上协议有任何疑问，可通过人工客服或发邮件至admin@company.example与我们联系。您点击“同意”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!";

		// Each bracketed title is six characters including its marks, so each span below runs from
		// its index to index plus 6.
		int index1 = description.indexOf("《隐私政策》");
		int index2 = description.indexOf("《用户协议》");
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(description);
		
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				UserPrivacyActivity.start(activity);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.colorHighlight));
				ds.setUnderlineText(false);
			}
		}, index1, index1 + 6, 0);
		
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				UserProtocolsActivity.start(activity);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.colorHighlight));
				ds.setUnderlineText(false);
			}
		}, index2, index2 + 6, 0);
		// Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
		tvDescription.setText(builder, TextView.BufferType.SPANNABLE);
		
		tvDisagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the flag as true so the dialog appears again on the next launch.
				setFirstEnter(true);
				dialog.cancel();
				finish();
			}
		});
		
		tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes later launches skip the dialog and go straight to
				// checkStoragePermission from onStart.
				setFirstEnter(false);
				checkStoragePermission();
				dialog.cancel();
			}
		});
	}
	
	private void enterHome() {
		if (SessionManager.getInstance().isValid())
			MainTabActivity.startNewTask(activity);
		else
			LoginActivity.start(activity);
		finish();
	}
	
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		super.onPermissionsGranted(requestCode, perms);
		
		// Entry happens only when all three permissions are granted in one result. With two of
		// three granted, 2 differs from 3, nothing happens here, and the denied one reaches
		// onPermissionsDenied.
		if (perms.size() == requiredPermissions.length)
			enterHome();
	}
	
	/**
	 * 是否首次启动
	 */
	public boolean isFirstEnter() {
		SharedPreferences setting = getSharedPreferences("hx.enter", MODE_PRIVATE);
		// Defaults to true, so a fresh install with no stored value counts as a first launch.
		return setting.getBoolean("is_first_enter", true);
	}
	
	/**
	 * 设置是否首次启动
	 */
	public void setFirstEnter(boolean isFirst) {
		SharedPreferences setting = getSharedPreferences("hx.enter", MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("is_first_enter", isFirst).apply();
	}
	
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		super.onPermissionsDenied(requestCode, perms);
		
		// A permission denied with "don't ask again" leads to the explanation dialog, whose button
		// closes the app. Otherwise the check runs and asks again, repeating until the permissions
		// are granted or permanently denied.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			BaseActivity.showStoragePermissionDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			checkStoragePermission();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs in onStart rather than onCreate, so coming back from the linked pages or a
		// permission prompt repeats the check.
		if (isFirstEnter()) {
			// 首次启动弹出隐私协议对话框
			if (privacyDialog == null || !privacyDialog.isShowing())
				showPrivacyDialog();
		} else {
			checkStoragePermission();
		}
	}
}
