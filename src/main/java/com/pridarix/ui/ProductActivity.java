/*
 * Recharge screen that shows the user's balance, six fixed top-up amount buttons and a history
 * menu that opens the consumption and recharge record screens. The balance first comes from the
 * launching intent, where -1 means unknown and is shown as placeholder dashes. It is then
 * refreshed from the server each time the activity starts, and a session-expired reply logs the
 * user out.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快充界面
 */
public class ProductActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Index-aligned with amountButtons and with the button ids in onClick: index 3 labels the 100
     * button "100元" and is the amount passed when that button is tapped.
     */
    private final int[] amounts = new int[] {10, 20, 50, 100, 200, 500}; //充值快充金额

    private String phone; //用户手机号码

    //视图组件
    private TextView balanceView;
    /**
     * Item ids that tell the two history menu entries apart in the click listener.
     */
    private int consumeMenuId = 2;
    private int rechargeMenuId = 3;
    private Button[] amountButtons = new Button[6];

    public static void start(Context context, String phone) {
        // -1.0 is the sentinel for an unknown balance; onCreate shows "--.--" for it.
        startWithBalance(context, phone, -1.0f);
    }

    public static void startWithBalance(Context context, String phone, double balance) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra("extra_phone", phone);
        intent.putExtra("extra_balance", balance);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Each amount button maps to its own index in amounts; any other view id is ignored.
        switch (view.getId()) {
            case R.id.btn_amount_10:
                chooseAmount(amounts[0]);
                break;
            case R.id.btn_amount_20:
                chooseAmount(amounts[1]);
                break;
            case R.id.btn_amount_50:
                chooseAmount(amounts[2]);
                break;
            case R.id.btn_amount_100:
                chooseAmount(amounts[3]);
                break;
            case R.id.btn_amount_200:
                chooseAmount(amounts[4]);
                break;
            case R.id.btn_amount_500:
                chooseAmount(amounts[5]);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        setTitle3(R.string.main_menu_recharge);

        ImageView qrCode = (ImageView)findViewById(R.id.id_qrcode);

        balanceView = (TextView) findViewById(R.id.id_balance);
        amountButtons[0] = (Button) findViewById(R.id.btn_amount_10);
        amountButtons[1] = (Button) findViewById(R.id.btn_amount_20);
        amountButtons[2] = (Button) findViewById(R.id.btn_amount_50);
        amountButtons[3] = (Button) findViewById(R.id.btn_amount_100);
        amountButtons[4] = (Button) findViewById(R.id.btn_amount_200);
        amountButtons[5] = (Button) findViewById(R.id.btn_amount_500);
        // The loop relies on both arrays holding six entries, one button per amount.
        for (int i = 0; i < amountButtons.length; i++) {
            amountButtons[i].setText(String.format("%d元", amounts[i]));
            amountButtons[i].setOnClickListener(this);
        }
        //历史记录
        findViewById(R.id.id_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(activity, view);
                popupMenu.getMenu().add(Menu.NONE, consumeMenuId, Menu.NONE, "消费记录");
                popupMenu.getMenu().add(Menu.NONE, rechargeMenuId, Menu.NONE, "充值记录");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == consumeMenuId) {
                            ConsumeListsActivity.start(activity);
                        } else if (menuItem.getItemId() == rechargeMenuId) {
                            RechargeListsActivity.start(activity);
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        phone = intent.getStringExtra("extra_phone");
        // A missing extra reads as 0 and is shown as "0.00", unlike the -1 sentinel.
        double balance = intent.getDoubleExtra("extra_balance", 0);
        if (TextUtils.isEmpty(phone)) {
            finish();
        }

        // -1.0f widens exactly to -1.0, so it matches the double passed by start.
        if (balance == -1.0f) {
            balanceView.setText("--.--");
        } else {
            balanceView.setText(String.format("%.2f", balance));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the history screens also refreshes the balance.
        SessionManager.getInstance().getAmountRecord(new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // optDouble yields NaN when "balance" is absent, and String.format then prints
                    // "NaN".
                    balanceView.setText(String.format("%.2f", object.optDouble("balance")));
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int i, int i1, String s) {
            }

            @Override
            public void onSessionExpired(int i, int i1, String s) {
                showToastMessage(s);
                MainTabActivity.logout(activity);
            }
        });

    }

    private void chooseAmount(int i) {
    }

}
