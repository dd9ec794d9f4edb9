/*
 * Lets a user renew or upgrade an audio and video membership. It loads plan prices and privilege
 * lists through SessionManager, shows day, month and year prices, takes an attendee count and an
 * optional timed phone-line add-on, and passes a priced order to OrderReviewActivity. The current
 * choice lives in the inner PriceSelection object. The attendee watcher, the plan radios, the line
 * checkbox and the line labels each update that object and then call refreshPriceView, which
 * redraws every price, date and VIP field from it and from the signed-in account. Drawing relies
 * on the plan limits in priceInfo, which parsePriceData fills once the price request succeeds.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.OrderReviewInfo;
import com.pridarix.model.PstnPlan;
import com.pridarix.ui.WebViewActivity;
import com.pridarix.ui.plan.certification.EnterpriseAuditActivity;
import com.pridarix.ui.view.PriceLabelGroupView;
import com.pridarix.ui.view.PrivilegeCombinationView;
import com.pridarix.ui.view.ShadowTextView;
import com.pridarix.util.ContactHelper;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;
import app.net.callback.ApiErrorCallback;
import app.net.callback.SessionAwareCallback;
import app.logging.DateUtils;
import app.logging.DensityUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles every clickable view registered in
 * onCreate except the line labels and the enterprise confirm button, which have their own
 * listeners.
 */
public class AVPriceActivity extends BaseActivity implements
    View.OnClickListener {
  /**
   * Launch mode read from the intent in onCreate: 768 renews and 256 upgrades. It picks the screen
   * title and the order kind passed to the review screen.
   */
  private int planType;
  private TextView maxAttendeesView;
  private TextView remainingMinutesView;
  private RadioButton dayRadio;
  private RadioButton monthRadio;
  private RadioButton yearRadio;
  private ShadowTextView priceView;
  private ShadowTextView unitView;
  private TextView periodView;
  private TextView hintView;
  private EditText attendeeInput;
  private TextView attendeeCountView;
  private TextView totalView;
  private TextView vipNameView;
  private TextView dateRangeView;
  private TextView effectNoteView;
  private CheckBox autoRenewCheckBox;
  /**
   * Plan terms from the server, set by parsePriceData: minimum and maximum members, the three unit
   * prices and the line rates. The watcher, the label listener and refreshPriceView read these
   * terms.
   */
  private PstnPlan priceInfo;
  private View submitButton;
  private TextView statusView;
  private PriceLabelGroupView labelGroupView;
  private TextView subtotalView;
  private CheckBox labelCheckBox;
  private CheckBox enterpriseCheckBox;
  private View alternateView;
  private PrivilegeCombinationView vipPrivilegeView;
  private PrivilegeCombinationView enterprisePrivilegeView;
  private View vipInfoView;
  /**
   * Single source of truth for what is being bought; both the price views and submitOrder read
   * from it.
   */
  private final PriceSelection selection = new PriceSelection();
  /**
   * Validates the typed attendee count. An empty field or a count below minMembers shows the hint,
   * blanks the subtotal and disables submit; a valid count enables submit, is stored in selection
   * and triggers a reprice.
   */
  private final SimpleTextWatcher attendeeWatcher =
      new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
          String value = editable.toString();
          if (TextUtils.isEmpty(value)) {
            hintView.setVisibility(View.VISIBLE);
            subtotalView.setText("小计：--");
            submitButton.setEnabled(false);
            return;
          }
          int attendeeCount = Integer.valueOf(value);
          if (attendeeCount < priceInfo.minMembers) {
            hintView.setVisibility(View.VISIBLE);
            subtotalView.setText("小计：--");
            submitButton.setEnabled(false);
            return;
          }
          hintView.setVisibility(View.INVISIBLE);
          submitButton.setEnabled(true);
          // The count is clamped only when a real range exists. For example, with min 3 and max
          // 10, typing 12 stores 10 while the field still shows 12; with max 0 nothing is clamped.
          if (priceInfo.maxMembers > priceInfo.minMembers) {
            attendeeCount =
                (attendeeCount > priceInfo.maxMembers) ? priceInfo.maxMembers
                    : attendeeCount;
          }
          selection.attendeeCount = attendeeCount;
          refreshPriceView();
        }
      };
  private ScrollView scrollView;

  /**
   * 添加一年订单有效期
   */
  private long addOneYear(long currentMillis) {
    currentMillis = currentMillis < 100000L ? System.currentTimeMillis()
        : currentMillis;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(currentMillis);
    cal.add(Calendar.YEAR, 1);
    return cal.getTimeInMillis();
  }

  /**
   * 显示联系我们对话框
   */
  private void showContactDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("联系我们");
    builder.setItems(
        new String[] { "QQ客服", "电话客服" }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) { // 打开QQ客服
              ContactHelper.openQq(activity);
            }
            else if (which == 1) { // 拨打客服电话
              ContactHelper.callHotline(activity);
            }
          }
        });
    builder.setNegativeButton("取消", null);
    builder.show();
  }

  /**
   * 提交订单
   */
  private void submitOrder() {
    String strAttendeeCount = attendeeInput.getText().toString(); // 参会人数
    // 判断参会人数是否有效
    if (TextUtils.isEmpty(strAttendeeCount)) {
      showToastMessage("请填写有效参会人数");
      return;
    }
    // 创建订单信息对象
    int price = selection.calcTotalPrice();
    int priceUnit = 0;
    int dayUnit = 0;
    if (selection.type == 3) { // 按天购买
      priceUnit = selection.dailyPrice;
      dayUnit = 3;
    }
    else if (selection.type == 2) { // 按月购买
      priceUnit = selection.monthlyPrice;
      dayUnit = 2;
    }
    else { // 按年购买
      priceUnit = selection.yearlyPrice;
      dayUnit = 1;
    }
    // The line price, minutes and name stay zero or null unless the line add-on is switched on.
    int labelPrice = 0;
    int labelMinutes = 0;
    String labelName = null;
    if (selection.hasLabel) {
      labelMinutes = selection.label.minutes;
      labelPrice = selection.label.getPrice();
      labelName = selection.label.name;
    }
    // The last argument marks the order as an upgrade when planType is 256 and as a renewal
    // otherwise.
    OrderReviewInfo info = new OrderReviewInfo(selection.attendeeCount, price,
        priceUnit, dayUnit, selection.hasLabel, labelPrice, labelName,
        labelMinutes, (planType == 256) ? "升级" : "续费");
    OrderReviewActivity.start(activity, info);
  }

  /**
   * 选择使用计划类型
   */
  private void selectPlanType(int viewId) {
    if (R.id.avp_day_pay == viewId) {
      selection.type = 3;
    }
    else if (R.id.avp_month_pay == viewId) {
      selection.type = 2;
    }
    else if (R.id.avp_year_pay == viewId) {
      selection.type = 1;
    }
    refreshPriceView();
  }

  /**
   * 设置参会人数
   */
  private void setAttendeeCount(int attendeeCount) {
    attendeeInput.removeTextChangedListener(attendeeWatcher);
    String value = String.valueOf(attendeeCount);
    attendeeInput.setText(value);
    attendeeInput.setSelection(value.length());
    attendeeInput.addTextChangedListener(attendeeWatcher);
  }

  /**
   * Builds PstnPlan from the response and seeds selection with the three unit prices, the minimum
   * attendee count and yearly billing. The first rate becomes the default line, and every rate
   * fills one label. Returns false for malformed JSON or fewer than six rates; in the second case
   * selection is already partly seeded.
   */
  private boolean parsePriceData(String jsonText) {
    try {
      JSONObject root = new JSONObject(jsonText);
      // 初始化订单数据
      priceInfo = new PstnPlan(root);
      selection.dailyPrice = priceInfo.dayUnit;
      selection.monthlyPrice = priceInfo.monthUnit;
      selection.yearlyPrice = priceInfo.yearUnit;
      selection.attendeeCount = priceInfo.minMembers;
      selection.type = 1;
      // 初始化线路名值
      if (priceInfo.pstnRates.size() < 6) { // 线路数错
        return false;
      }
      selection.label = priceInfo.pstnRates.get(0);
      setAttendeeCount(selection.attendeeCount);
      // Each rate fills label i with its original price alone. When afterDiscount is positive, the
      // original price is struck through in red and followed by the discounted one, for example
      // "￥50 ￥30".
      for (int i = 0; i < priceInfo.pstnRates.size(); i++) { // 分时线路
        String name = priceInfo.pstnRates.get(i).name;
        String priceText = String.format("￥%d",
            priceInfo.pstnRates.get(i).originalPrice);
        SpannableString text;
        if (priceInfo.pstnRates.get(i).afterDiscount > 0) { // 分时折扣
          String discountPriceText = String.format("￥%d",
              priceInfo.pstnRates.get(i).afterDiscount);
          text = new SpannableString(priceText + " " + discountPriceText);
          text.setSpan(new StrikethroughSpan(), 0, priceText.length(),
              Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          text.setSpan(new ForegroundColorSpan(0xffff0000), 0,
              priceText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        else {
          text = new SpannableString(priceText);
        }
        labelGroupView.setLabel(i, name, text);
      }
      return true;
    }
    catch (JSONException e) {
      CrashLogger.logException(e);
      return false;
    }
  }

  /**
   * 更新购买价格
   */
  private void refreshPriceView() {
    // 设置 VIP 用户信息
    if (SessionManager.getInstance().getUser().getAccount().isPaid()) {
      vipInfoView.setVisibility(View.VISIBLE);
      // 设置 VIP 等级名
      vipNameView.setText(
          SessionManager.getInstance().getUser().getAccount().getTypeName());
      // 设置最大会议人数文本
      String maxAttendees = String.format("会议最大参与%d人",
          SessionManager.getInstance().getUser().getAccount().getRoomCapacity());
      maxAttendeesView.setText(maxAttendees);
      // 设置通话剩余时间文本
      String remainingMinutes = String.format("电话时长剩余%d分钟",
          SessionManager.getInstance().getUser().getAccount().getPstnBalance());
      remainingMinutesView.setText(remainingMinutes);
    }
    else {
      vipInfoView.setVisibility(View.GONE);
    }
    // 设置生效时间范围
    long startTime;
    // An active paid membership is extended from its expiry time, so the new period starts there.
    // A free or expired account starts from the current time.
    if (SessionManager.getInstance().getUser().getAccount().isPaid()
        && !SessionManager.getInstance().getUser().getAccount().isExpired()) { // 用户有效 VIP
      startTime = SessionManager.getInstance().getUser().getAccount().getExpireTime();
      effectNoteView.setText("具体生效时间请参照上方有效期提示");
    }
    else {
      startTime = System.currentTimeMillis();
      effectNoteView.setText("付费成功后，即时生效");
    }
    // The daily range shows hours and minutes because the period is 24 hours; the monthly and
    // yearly ranges show dates only.
    if (selection.type == 3) { // 每天可用价格
      dayRadio.setChecked(true);
      priceView.setText(String.format("￥%d", selection.dailyPrice));
      unitView.setText("/日·方");
      periodView.setText("(24小时)");
      String startDate = DateUtils.normalizeDateString(startTime,
          "yyyy-MM-dd HH:mm");
      String endDate = DateUtils.normalizeDateString(addOneDay(startTime),
          "yyyy-MM-dd HH:mm");
      dateRangeView.setText(startDate + " ~ " + endDate);
    }
    else if (selection.type == 2) { // 每月可用价格
      monthRadio.setChecked(true);
      priceView.setText(String.format("￥%d", selection.monthlyPrice));
      unitView.setText("/月·方");
      periodView.setText("(非自然月)");
      String startDate;
      String endDate;
      startDate = DateUtils.normalizeDateString(startTime, "yyyy-MM-dd");
      endDate = DateUtils.normalizeDateString(addOneMonth(startTime), "yyyy-MM-dd");
      dateRangeView.setText(startDate + " ~ " + endDate);
    }
    else { // 每年可用价格
      yearRadio.setChecked(true);
      priceView.setText(String.format("￥%d", selection.yearlyPrice));
      unitView.setText("/年·方");
      // Integer division: a yearly price of 365 shows 30 per month.
      periodView.setText(String.format("(相当于 ￥%d/月·方)", selection.yearlyPrice / 12));
      String startDate;
      String endDate;
      startDate = DateUtils.normalizeDateString(startTime, "yyyy-MM-dd");
      endDate = DateUtils.normalizeDateString(addOneYear(startTime), "yyyy-MM-dd");
      dateRangeView.setText(startDate + " ~ " + endDate);
    }
    String rate;
    // A range is shown only when maxMembers is positive and above minMembers, the same case in
    // which the watcher clamps; otherwise only the minimum is stated.
    if (priceInfo.maxMembers > 0 && priceInfo.maxMembers > priceInfo.minMembers) {// 最大人数大于最小人数
      rate = String.format("人数选择范围：%d ~ %d", priceInfo.minMembers,
          priceInfo.maxMembers);
    }
    else {
      rate = String.format("至少 %d 人", priceInfo.minMembers);
    }
    attendeeCountView.setText(rate);
    // 如果有线路费用显示分时线路选择view
    if (selection.hasLabel) {
      labelGroupView.setVisibility(View.VISIBLE);
    }
    else {
      labelGroupView.setVisibility(View.GONE);
    }
    // The subtotal leaves out the line add-on and the total includes it. For example, monthly 30
    // for 5 attendees gives a subtotal of 150, and a line priced 20 makes the total 170.
    subtotalView.setText(String.format("小计：￥%d", selection.calcBasePrice()));
    totalView.setText(String.format("%d", selection.calcTotalPrice()));
    // 如果Vip用户是有效的就显示自动续费为选中状态
    autoRenewCheckBox.setChecked(
        SessionManager.getInstance().getUser().getAccount().isPaid());
    // 判断 Vip 用户是否为企业 VIP
    if (SessionManager.getInstance().getUser().getAccount().hasOrganization()
        && SessionManager.getInstance().getUser().getAccount().getOrganizationStatus() == 1) {
      // An organization with status 1 shows the enterprise checkbox. The alternate view then
      // becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
      enterpriseCheckBox.setVisibility(View.VISIBLE);
      alternateView.setVisibility(View.INVISIBLE);
    }
    else {
      enterpriseCheckBox.setVisibility(View.GONE);
      alternateView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 相加一天的毫秒数
   */
  private long addOneDay(long currentMillis) {
    currentMillis = currentMillis < 100000L ? System.currentTimeMillis()
        : currentMillis;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(currentMillis);
    cal.add(Calendar.DAY_OF_YEAR, 1);
    return cal.getTimeInMillis();
  }

  /**
   * 相加月的毫秒数
   */
  private long addOneMonth(long currentMillis) {
    currentMillis = currentMillis < 100000L ? System.currentTimeMillis()
        : currentMillis;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(currentMillis);
    cal.add(Calendar.MONTH, 1);
    return cal.getTimeInMillis();
  }

  /**
   * 更新价格数据
   */
  private void loadPriceData() {
    statusView.setOnClickListener(null);
    statusView.setText("正在加载数据...");
    statusView.setVisibility(View.VISIBLE);
    /* 更新付费方案价格 */
    SessionManager.getInstance().getAudioVideoPlan(
        new SessionAwareCallback() {
          @Override
          public void onApiError(int resultCode, int responseCode,
              String errorDesc) {
            // On failure the overlay turns into a retry target that reruns the whole load,
            // including the privilege request.
            statusView.setText("网络不稳定\n轻触屏幕重试");
            statusView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                loadPriceData();
              }
            });
          }

          @Override
          public void onSuccess(String response) {
            // 分析得到的 JSON 数据
            boolean result = parsePriceData(response);
            // The overlay is hidden and the screen is drawn only when parsing succeeds. A bad
            // payload leaves the overlay up with a message to contact support.
            if (result) {
              statusView.setVisibility(View.GONE);
              refreshPriceView();
            }
            else {
              statusView.setText("数据格式出现问题\n请与客服联系");
            }
          }

          @Override
          public void onSessionExpired(int resultCode, int responseCode,
              String errorDesc) {
          }
        });
    /* 更新 VIP 权益 */
    SessionManager.getInstance().getVipPrivileges(
        new ApiErrorCallback() {
          @Override
          public void onSuccess(String response) {
            try {
              JSONObject rootObject = new JSONObject(response);
              // Each array item fills privilege slot i with its icon, title and subtitle. A
              // missing "vip" or "enterprise" array makes length() throw; the catch logs it and
              // skips the rest.
              JSONArray array = rootObject.optJSONArray("vip");
              for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                vipPrivilegeView.setPrivilege(i, jsonObject.optString("icon"),
                    jsonObject.optString("title"),
                    jsonObject.optString("subtitle"));
              }
              array = rootObject.optJSONArray("enterprise");
              for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                enterprisePrivilegeView.setPrivilege(i,
                    jsonObject.optString("icon"),
                    jsonObject.optString("title"),
                    jsonObject.optString("subtitle"));
              }
            }
            catch (Exception e) {
              CrashLogger.logException(e);
            }
          }
        });
  }

  /**
   * Launches the screen. The type must be 768 (renew) or 256 (upgrade), or onCreate shows an error
   * toast and finishes.
   */
  public static void start(Context context, int type) {
    Intent intent = new Intent(context, AVPriceActivity.class);
    intent.putExtra("com.pridarix.ui.plan.AVPriceActivity.EXTRA_TYPE", type);
    context.startActivity(intent);
  }


  /**
   * 显示和隐藏企业权益
   */
  private void toggleEnterprisePrivilege() {
    if (enterprisePrivilegeView.getVisibility() != View.VISIBLE) {
      enterprisePrivilegeView.setVisibility(View.VISIBLE);
      scrollView.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              int offset = DensityUtils.dpToPx (activity, 64.0F);
              scrollView.smoothScrollBy(0, offset);
            }
          }, 10);
    }
    else {
      enterprisePrivilegeView.setVisibility(View.GONE);
    }
  }

  /**
   * 显示和隐藏 VIP 权益
   */
  private void toggleVipPrivilege() {
    if (vipPrivilegeView.getVisibility() != View.VISIBLE) {
      vipPrivilegeView.setVisibility(View.VISIBLE);
      scrollView.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              int offset = DensityUtils.dpToPx (activity, 36.0F);
              scrollView.smoothScrollBy(0, offset);
            }
          }, 10);
    }
    else {
      vipPrivilegeView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.avp_day_pay :
      case R.id.avp_month_pay :
      case R.id.avp_year_pay : // 选择付费方案
        selectPlanType(v.getId());
        break;
      case R.id.avp_privilege : // 展开会员权益
        toggleVipPrivilege();
        break;
      case R.id.avp_company_privilege : // 展开企业权益
        toggleEnterprisePrivilege();
        break;
      case R.id.avp_common_question : // 打开常见问题
        WebViewActivity.start(activity, "http://www.meetingapp.example");
        break;
      // Reads the checkbox state after the click so that hasLabel matches it. The redraw shows or
      // hides the line group and changes the total.
      case R.id.avp_label_check : // 显示或收起分时线路
        selection.hasLabel = labelCheckBox.isChecked();
        refreshPriceView();
        break;
      case R.id.tb_a_submit : // 提交订单
        submitOrder();
        break;
      case R.id.tb_a_contact : // 联系我们
        showContactDialog();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_price_a);
    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    planType = intent.getIntExtra("com.pridarix.ui.plan.AVPriceActivity.EXTRA_TYPE", -1);
    // 768：续费，256：升级
    if (planType != 768
        && planType != 256) {
      showToastMessage("参数错误");
      finish();
      return;
    }
    // 初始化控件
    scrollView = (ScrollView) findViewById(R.id.avp_draw_layout);
    vipInfoView = findViewById(R.id.avp_vip_extra_info);
    vipNameView = (TextView) findViewById(R.id.avp_vip_name);
    maxAttendeesView = (TextView) findViewById(R.id.avp_max_attendees);
    remainingMinutesView = (TextView) findViewById(R.id.avp_minutes);
    dayRadio = (RadioButton) findViewById(R.id.avp_day_pay);
    dayRadio.setOnClickListener(this);
    monthRadio = (RadioButton) findViewById(R.id.avp_month_pay);
    monthRadio.setOnClickListener(this);
    yearRadio = (RadioButton) findViewById(R.id.avp_year_pay);
    yearRadio.setOnClickListener(this);
    priceView = (ShadowTextView) findViewById(R.id.avp_price);
    unitView = (ShadowTextView) findViewById(R.id.avp_unit);
    periodView = (TextView) findViewById(R.id.avp_pay_period);
    attendeeInput = (EditText) findViewById(R.id.avp_attendee_input);
    hintView = (TextView) findViewById(R.id.avp_attendee_hint);
    subtotalView = (TextView) findViewById(R.id.avp_subtotal);
    attendeeCountView = (TextView) findViewById(R.id.avp_attendee_count);
    dateRangeView = (TextView) findViewById(R.id.avp_date_range);
    effectNoteView = (TextView) findViewById(R.id.avp_effect_note);
    findViewById(R.id.avp_common_question).setOnClickListener(this);
    submitButton = findViewById(R.id.tb_a_submit);
    submitButton.setOnClickListener(this);
    findViewById(R.id.tb_a_contact).setOnClickListener(this);
    labelCheckBox = (CheckBox) findViewById(R.id.avp_label_check);
    labelCheckBox.setOnClickListener(this);
    labelGroupView = (PriceLabelGroupView) findViewById(R.id.price_label);
    // Tapping a label makes that rate the selected line; the total changes only while the line
    // checkbox is on.
    labelGroupView.setOnItemPriceClickListener(new PriceLabelGroupView.OnItemPriceClickListener() {
      @Override
      public void onPriceSelected(int position) {
        // 修改线路定时资费信息
        selection.label = priceInfo.pstnRates.get(position);
        // 重新加载价格视图
        refreshPriceView();
      }
    });
    autoRenewCheckBox = (CheckBox) findViewById(R.id.avp_auto_renew);
    findViewById(R.id.avp_privilege).setOnClickListener(this);
    enterpriseCheckBox = (CheckBox) findViewById(R.id.avp_enterprise_vip);
    alternateView = findViewById(R.id.avp_alternate_view);
    findViewById(R.id.avp_company_privilege).setOnClickListener(this);
    vipPrivilegeView = (PrivilegeCombinationView) findViewById(
        R.id.price_privileges);
    enterprisePrivilegeView = (PrivilegeCombinationView) findViewById(
        R.id.enterprise_privileges);
    enterprisePrivilegeView.setConfirmBtnHide(false);
    // The enterprise panel's confirm button opens the enterprise audit screen.
    enterprisePrivilegeView.setOnConfirmButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EnterpriseAuditActivity.start(activity);
      }
    });
    totalView = (TextView) findViewById(R.id.tb_a_price);
    statusView = (TextView) findViewById(R.id.avp_draw_layout_status);
    // 设置标题
    if (planType == 256) {
      setTitle2("会员升级");
    }
    else {
      setTitle2("会员续费");
    }
    // 请求价格数据
    loadPriceData();
  }

  /**
   * Mutable state of the current purchase, written by parsePriceData and the UI handlers and read
   * for drawing and ordering. type uses 3 for day and 2 for month; any other value prices as
   * yearly.
   */
  private class PriceSelection {
    public int type;
    public int dailyPrice;
    public int monthlyPrice;
    public int yearlyPrice;
    public int attendeeCount;
    public boolean hasLabel;
    public PstnPlan.PstnRate label;

    /**
     * Unit price for the current type times attendeeCount; for example, daily 10 with 4 attendees
     * gives 40.
     */
    public int calcBasePrice() {
      int unitPrice = 0;
      if (type == 3) {
        unitPrice = dailyPrice;
      }
      else if (type == 2) {
        unitPrice = monthlyPrice;
      }
      else {
        unitPrice = yearlyPrice;
      }
      return unitPrice * attendeeCount;
    }

    /**
     * Adds the selected line's price only when hasLabel is set; after a successful parse, label is
     * at least the first rate.
     */
    public int calcTotalPrice() {
      int total = 0;
      if (hasLabel) {
        total = label.getPrice();
      }
      total += calcBasePrice();
      return total;
    }
  }
}
