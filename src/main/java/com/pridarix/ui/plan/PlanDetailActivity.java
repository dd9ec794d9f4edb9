/*
 * Shows the details of one plan tier, chosen by an integer extra, and fills its header and item
 * list from a cached JSON copy and then from the network. onCreate reads the type and calls
 * refreshPlanView, which picks the cache file name, header colour, button labels and visibility.
 * Both the cached text and the network result pass through loadPlan, which fills the title, price,
 * description header and list adapter. refreshPlanView must run before the cache read because it
 * sets planFile. The action button is routed by doKaiTong, and onStart re-applies refreshPlanView
 * after a user refresh when the account is paid.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.PlanAdapter;
import com.pridarix.model.PlanItem;
import com.pridarix.util.ContactHelper;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import app.logging.DensityUtils;
import app.logging.LogUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanDetailActivity extends BaseActivity implements View.OnClickListener {

    private PlanAdapter planAdapter;
    private int planType;
    private View headerLayout;
    private ListView planListView;
    private TextView headerView;
    private TextView titleTextView, summaryTextView;
    private Button kaitongButton;
    private Button contactUsButton;
    private View rmbUnitView;
    private View yuanUnitView;
    /**
     * Cache key for the plan JSON. refreshPlanView sets it from planType, onCreate reads the
     * cached copy with it, and loadPlan stores network results under it.
     */
    private String planFile;

    // planType: 256 = free, 257 = VIP, 258 = enterprise
    public static void start(Context context, int planType) {
        Intent intent = new Intent(context, PlanDetailActivity.class);
        // The key must match the one read in onCreate, where a missing extra falls back to 256.
        intent.putExtra("PlanDetailActivity.extra.type", planType);
        context.startActivity(intent);
    }

    /**
     * Used by the network request at the end of onCreate; a successful response goes through
     * loadPlan with fromNetwork true, so it is also written to the cache.
     */
    private final SessionAwareCallback callback = new NoOpCallback() {
        @Override
        public void onSuccess(String result) {
            loadPlan(result, true);
        }
    };

    /**
     * Expects a JSON object with name, description and rent strings and an items array. All steps
     * share one try, so a failure while parsing or building items stops before any view or the
     * cache is touched, and it is only logged.
     */
    private void loadPlan(String result, boolean fromNetwork) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String title = jsonObject.optString("name");
            String summary = jsonObject.optString("description");
            String rent = jsonObject.optString("rent");
            JSONArray jsonArray = jsonObject.optJSONArray("items");
            ArrayList<PlanItem> items = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++){
                items.add(new PlanItem(jsonArray.getJSONObject(i)));
            }

            titleTextView.setText(title);
            summaryTextView.setText(rent);
            headerView.setText(summary);

            // Hidden only for 256; every other type shows the button once data arrives, undoing
            // the GONE set in onCreate.
            kaitongButton.setVisibility(planType == 256 ? View.GONE : View.VISIBLE);
            planAdapter.replaceItems(items);
            planAdapter.notifyDataSetChanged();

            // Only network results are cached, so rendering the cached copy in onCreate does not
            // rewrite the same file.
            if(fromNetwork)
                SessionManager.getInstance().writeValue(planFile, result);
        }
        catch(Exception e){
            CrashLogger.logException(e);
        }
    }

    /**
     * Any type other than 258 or 257 takes the free branch, so an unknown value gets
     * plan_free.json and the free styling. An exception from the user lookups is logged and skips
     * the rest of that branch, leaving planFile set but the labels unchanged.
     */
    private void refreshPlanView(){
        try {
            if (planType == 258) {
                planFile = "plan_enterprise.json";
                headerLayout.setBackgroundColor(Color.rgb(0x61, 0xab, 0xff));
                if (SessionManager.getInstance().getUser().hasOrganization())
                    kaitongButton.setText("续费");
                else
                    kaitongButton.setText("升级");

                // Only the enterprise branch makes the contact button visible; otherwise its
                // visibility comes from the layout.
                contactUsButton.setVisibility(View.VISIBLE);
            } else if (planType == 257) {
                planFile = "plan_vip.json";
                headerLayout.setBackgroundColor(Color.rgb(0xBD, 0x10, 0x0C));
                if (SessionManager.getInstance().getUser().getAccount().isPaid())
                    kaitongButton.setText("续费");
                else
                    kaitongButton.setText("马上开通");
            } else {
                planFile = "plan_free.json";
                headerLayout.setBackgroundColor(Color.rgb(0x0a, 0x8a, 0x0c));
                // The free branch hides the action button and both unit views.
                kaitongButton.setVisibility(View.GONE);
                rmbUnitView.setVisibility(View.GONE);
                yuanUnitView.setVisibility(View.GONE);
            }
        }
        catch(Exception e){
            CrashLogger.logException(e);
        }
    }

    /**
     * For 258, organization admins go to EnterpriseDurationActivity, other organization members
     * get a dialog, and users without an organization go to EnterpriseRegisterActivity. 257 opens
     * VipShopActivity, and any other type only logs.
     */
    private void doKaiTong(){
        if(planType == 258){
            UserInfo user = SessionManager.getInstance().getUser();
            if(user.hasOrganization()){
                if(user.getAccount().isOrgAdmin()){
                    EnterpriseDurationActivity.start(activity);
                }
                else {
                    (new AlertDialog.Builder(activity))
                            .setTitle("提示").setMessage("请与管理员联系")
                            .setPositiveButton("确认", null)
                            .show();
                }
            }
            else
                EnterpriseRegisterActivity.start(activity);
        }
        else if(planType == 257){
            VipShopActivity.start(activity);
        }
        else{
            LogUtils.logDebug(tag, "executeKaiTong fot Free");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_imgbtn:
                super.onBackPressed();
                break;
            case R.id.kaitong_btn:
                doKaiTong();
                break;
            case R.id.contact_us_btn:
                (new AlertDialog.Builder(activity))
                        .setTitle("联系我们")
                        .setItems(new String[]{"QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index follows the item array order: 0 opens QQ, 1 calls the
                                // hotline.
                                if(which == 0){
                                    ContactHelper.openQq(activity);
                                }
                                else if(which == 1){
                                    ContactHelper.callHotline(activity);
                                }
                            }
                        }).setNegativeButton("取消", null)
                        .show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);
        headerLayout = findViewById(R.id.header_layout);
        findViewById(R.id.back_imgbtn).setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        summaryTextView = (TextView) findViewById(R.id.summary_txtview);
        rmbUnitView = findViewById(R.id.rmb_unit_txtview);
        yuanUnitView = findViewById(R.id.yuan_unit_txtview);
        kaitongButton = (Button) findViewById(R.id.kaitong_btn);
        // Kept hidden until loadPlan decides from the type.
        kaitongButton.setVisibility(View.GONE);
        kaitongButton.setOnClickListener(this);
        contactUsButton = (Button) findViewById(R.id.contact_us_btn);
        contactUsButton.setOnClickListener(this);

        // Holds the plan description and is added as a non-selectable list header.
        headerView = new TextView(activity);
        int padding = DensityUtils.dpToPx(activity, 10);
        headerView.setPadding(padding, padding, padding, padding);

        planListView = (ListView) findViewById(R.id.plan_list_view);
        planListView.addHeaderView(headerView, null, false);

        // An empty, non-selectable 48dp footer leaves space after the last item.
        View footer = new View(activity);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activity,48)));
        planListView.addFooterView(footer, null, false);
        planAdapter = new PlanAdapter(activity);
        planListView.setAdapter(planAdapter);

        // Defaults to 256 when no extra is given.
        planType = getIntent().getIntExtra("PlanDetailActivity.extra.type", 256);
        // Must run before the cache read, because readValue needs planFile.
        refreshPlanView();
        String planSummary = SessionManager.getInstance().readValue(planFile);
        // A cached copy renders at once; the network request below overwrites the views when it
        // succeeds.
        if(!TextUtils.isEmpty(planSummary)){
            loadPlan(planSummary, false);
        }

        // The requested file mirrors the choice made in refreshPlanView, including the free
        // fallback for any other type.
        if (planType == 258)
            SessionManager.getInstance().getPlanFile("plan_enterprise.json", callback);
        else if (planType == 257)
            SessionManager.getInstance().getPlanFile("plan_vip.json", callback);
        else
            SessionManager.getInstance().getPlanFile("plan_free.json", callback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On every start the user is refreshed; if the account is then paid, the per-type labels
        // are applied again so they follow the refreshed paid state.
        SessionManager.getInstance().getUser().refresh(new UserInfo.RefreshCallback() {
            @Override
            public void onComplete() {
                if(SessionManager.getInstance().getUser().getAccount().isPaid())
                    refreshPlanView();
            }
        });
    }
}
