/*
 * Shows one conference's details: title, owner, date and time range, members, shared files and an
 * opus count. It also offers actions that depend on the caller's role and the conference state.
 * onCreate reads the role and conference id from the launching intent, builds the views, replays
 * any cached detail JSON through parseDetail, then requests fresh detail from CoreManager.
 * parseDetail fills info, members, sharings and ownerNickname and then calls bindData, the one
 * place that pushes that state into the views and picks which action panel is visible.
 * Swipe-to-refresh reissues the request unless the loading flag is set.
 */
package com.pridarix.ui.conference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.SampleMemberRecycleViewAdapter;
import com.pridarix.adapter.SampleSharingFileRecycleViewAdapter;
import com.pridarix.model.ChatMemberList;
import com.pridarix.model.ConferenceEntryInfo;
import com.pridarix.ui.widget.dialog.WaitingDialog;
import com.obvora.model.Member;
import com.obvora.model.api.impl.CoreManager;
import com.obvora.model.conference.detail.ConferenceInfo;
import com.obvora.model.file.SharingFile;
import com.tornado.util.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Marked deprecated, but it is still a working screen that handles both pull-to-refresh and clicks
 * on its own panels and buttons.
 */
@Deprecated
public class ConferenceDetailActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	// UI变量
	private View closeButton;
	private TextView titleText;
	private TextView ownerText;
	private TextView dateText;
	private TextView timeText;
	private TextView opusCountText;
	private TextView sharingCountText;
	private TextView memberCountText;
	private RecyclerView memberList;
	private SampleMemberRecycleViewAdapter memberAdapter;
	private RecyclerView sharingList;
	private SampleSharingFileRecycleViewAdapter sharingAdapter;
	private View opusPanel;
	private View chatPanel;
	// 主持人
	private View hostPanel;
	private Button actionButton;
	private View editPanel;
	private Button reconveneButton;
	// 受邀者
	private View joinPanel;
	private Button confirmButton;
	// 下拉刷新
	SwipeRefreshLayout refreshLayout;

	// 数据变量
	private String userId;
	private String userName;
	/**
	 * Role codes read from the "key_type" intent extra; typeNone is also the default when the
	 * extra is absent, and onCreate rejects it.
	 */
	private final int typeNone = -1;
	private final int typeHost = 0;
	private final int typeGuest = 1;
	private int type = typeNone;
	String confId = null;
	private String ownerNickname = null;
	/**
	 * Starts as an empty object, so bindData and onClick never see a null info before detail has
	 * arrived; update refills it in place.
	 */
	private ConferenceInfo info = new ConferenceInfo();
	ArrayList<Member> members = new ArrayList<>();
	private ArrayList<SharingFile> sharings = new ArrayList<>();
	// 取会议详情的异步请求标志，防止重复请求
	boolean loading = false;


	/**
	 * 取得会议详情
	 */
	private void loadDetail() {
		// Set before the request so that onRefresh ignores pulls while this fetch is outstanding.
		loading = true;
		CoreManager.getInstance().getConferenceDetail(confId, new ConferenceDetailCallback(this));
	}

	private void initViews() {
		// 观点
		opusPanel = findViewById(R.id.opus_panel);
		opusPanel.setOnClickListener(this);
		opusCountText = (TextView) findViewById(R.id.opus_count);

		// 聊天
		chatPanel = findViewById(R.id.chat_panel);
		chatPanel.setOnClickListener(this);

		// 结束会议按钮
		closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);

		// 会议主题
		titleText = (TextView) findViewById(R.id.conference_title);

		// 会议创建者
		ownerText = (TextView) findViewById(R.id.conference_owner);

		dateText = (TextView) findViewById(R.id.conference_date);

		timeText = (TextView) findViewById(R.id.conference_time);

		// 参与人数
		memberCountText = (TextView) findViewById(R.id.member_count);
		memberList = (RecyclerView) findViewById(R.id.member_list);
		memberList.setHasFixedSize(true);
		// Members are laid out four per row in a grid, while the sharing list below is a plain
		// vertical list.
		final GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
		memberList.setLayoutManager(layoutManager);
		memberAdapter = new SampleMemberRecycleViewAdapter(context, memberList);
		memberList.setAdapter(memberAdapter);
		// 给成员列表添加触屏事件监听
		memberAdapter.setOnItemClickListener(new MemberItemClickListener(this));

		// 共享
		sharingCountText = (TextView) findViewById(R.id.sharing_count);
		sharingList = (RecyclerView) findViewById(R.id.sharing_list);
		sharingList.setHasFixedSize(true);
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		linearLayoutManager.setReverseLayout(false);
		sharingList.setLayoutManager(linearLayoutManager);
		sharingAdapter = new SampleSharingFileRecycleViewAdapter(context, sharingList);
		sharingList.setAdapter(sharingAdapter);

		// 主持人参会
		hostPanel = findViewById(R.id.host_panel);
		// All three action panels start hidden, and bindData decides which one to show once detail
		// is known, so nothing actionable appears before data.
		hostPanel.setVisibility(View.GONE);
		actionButton = (Button) findViewById(R.id.action_button);
		actionButton.setOnClickListener(this);

		// 受邀者
		joinPanel = findViewById(R.id.join_panel);
		joinPanel.setVisibility(View.GONE);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(this);

		// 主持人(重新召开)
		editPanel = findViewById(R.id.edit_panel);
		editPanel.setVisibility(View.GONE);
		reconveneButton = (Button) findViewById(R.id.recall_button);
		reconveneButton.setOnClickListener(this);

		// 下拉刷新
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.conference_detail_refresh_layout);
		refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_red_light, android.R.color.holo_red_light,
				android.R.color.holo_red_light);
		refreshLayout.setOnRefreshListener(this);
	}

	private void bindData() {
		// A zero opus count hides the whole panel, so the opus player can only be opened when
		// there is something to play.
		if (info.getOpusCount() == 0) {
			opusPanel.setVisibility(View.GONE);
		} else {
			opusPanel.setVisibility(View.VISIBLE);
			opusCountText.setText("" + info.getOpusCount());
		}

		titleText.setText(info.getTitle());
		ownerText.setText(ownerNickname);

		// 会议日期时间
		dateText.setText(DateUtils.format(info.getStartTime() * 1000L, "yyyy-MM-dd E"));
		String timeStr = "";
		final long start = info.getStartTime();
		final long end = info.getEndTime();
		timeStr += DateUtils.format(start * 1000L, "HH:mm") + "--";
		// An end time of 0 leaves the range open: a start at 09:30 with end 0 shows "09:30--",
		// while an end at 11:00 gives "09:30--11:00".
		timeStr += (0 == end ? "" : DateUtils.format(end * 1000L, "HH:mm"));
		timeText.setText(timeStr);

		// 参与人员
		memberCountText.setText("(" + members.size() + ")");
		memberAdapter.setItems(members);
		memberAdapter.refresh();

		// 共享内容
		sharingCountText.setText("(" + sharings.size() + ")");
		sharingAdapter.setItems(sharings);
		sharingAdapter.refresh();

		// States 3 and 4 hide the join and host panels and show the close button, and only the
		// owner (ownerId equal to the current userId) also gets the reconvene panel. Any other
		// state hides the close button and shows the host panel for typeHost, the join panel for
		// typeGuest, and nothing for typeNone.
		int state = info.getState();
		if (4 == state || 3 == state) {
			joinPanel.setVisibility(View.GONE);
			hostPanel.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			if (TextUtils.equals(info.getOwnerId(), userId)) {
				editPanel.setVisibility(View.VISIBLE);
			} else {
				editPanel.setVisibility(View.GONE);
			}
		} else {
			closeButton.setVisibility(View.GONE);
			if (type == typeHost) {
				joinPanel.setVisibility(View.GONE);
				hostPanel.setVisibility(View.VISIBLE);
				editPanel.setVisibility(View.GONE);
			} else if (type == typeGuest) {
				joinPanel.setVisibility(View.VISIBLE);
				hostPanel.setVisibility(View.GONE);
				editPanel.setVisibility(View.GONE);
			} else {
				joinPanel.setVisibility(View.GONE);
				hostPanel.setVisibility(View.GONE);
				editPanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Used for both cached and fresh JSON. Members and sharings are cleared and rebuilt, each
	 * parsed with its array index. Any exception, such as a missing array or owner nickname, is
	 * logged and skips bindData, so the views keep their previous content even though info and the
	 * lists may already be partly updated.
	 */
	final void parseDetail(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// 取得会议信息(confdoc)
			JSONObject confdoc = jsonObject.optJSONObject("confdoc");
			info.update(confdoc);

			// 取得会议成员信息数组(members)
			JSONArray personlist = jsonObject.optJSONArray("members");
			members.clear();
			for (int i = 0; i < personlist.length(); i++) {
				Member person = Member.parse(i, personlist.getJSONObject(i));
				members.add(person);
			}

			// 取得共享信息数组(sharings)
			JSONArray sharingObjs = jsonObject.optJSONArray("sharings");
			sharings.clear();
			for (int i = 0; i < sharingObjs.length(); ++i) {
				sharings.add(SharingFile.parse(i, sharingObjs
						.getJSONObject(i)));
			}

			// 会议创建者昵称
			ownerNickname = jsonObject.optJSONObject("ownerInfo").getString(
					"nickname");

			bindData();
		} catch (Exception e) {
			com.obvora.util.Logger.log(e);
		}
	}

	private void endConference() {
		// Offline, nothing happens: no waiting dialog is shown and no request is sent.
		if (!isNetworkAvailable()) {
			return;
		}

		final WaitingDialog pd = new WaitingDialog(context);
		pd.show();

		CoreManager.getInstance().endConference(confId,
				new EndConferenceCallback(this, pd));
	}

	/**
	 * 跳转到会议主界面
	 */
	private void openMainTab() {
		if (!isNetworkAvailable()) {
			return;
		}

		// Opens the main tab only when both ids are present, but the activity finishes either way
		// once the network check passes; offline it stays open.
		if (!TextUtils.isEmpty(confId) && !TextUtils.isEmpty(userId)) {
			ConferenceMainTabActivity.start(context, new ConferenceEntryInfo(confId,
					userId, userName));
		}

		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.confirm_button:
				// 进入会议主界面TAB页
				openMainTab();
				break;
			case R.id.recall_button: {
				ReconveneActivity.start(context, userId, confId);
			}
			break;
			case R.id.opus_panel: {
				OpusPlayerActivity.start(context, info.getOpusInfo());
			}
			break;
			// 结束会议
			case R.id.close_button: {
				endConference();
			}
			break;
			// 打开聊天室
			case R.id.chat_panel: {
				// Builds the chat member list from the latest parsed members, skipping null
				// entries.
				final ChatMemberList chatMembers = new ChatMemberList();
				for (Member member : this.members) {
					if (null != member) {
						chatMembers.add(member.getUserId(), member.getNickname(), member.getAvatar());
					}
				}
				ConferenceChatHistoryActivity.start(context, info.getChatRoomId(), chatMembers);
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conference_detail);
		setTitleText(R.string.conference_detail);

		// 收集数据
		Intent data = getIntent();
		// With no intent nothing is initialized. With role typeNone or an empty conference id only
		// a toast is shown and the views are never set up, so no refresh listener is registered.
		if (null != data) {
			type = data.getIntExtra("key_type", typeNone);
			confId = data.getStringExtra("key_conf_id");
			if (type != typeNone && !TextUtils.isEmpty(confId)) {
				userId = CoreManager.getInstance().getUser().getUserId();
				userName = CoreManager.getInstance().getUser().getNickname();

				// 初始化界面元素
				initViews();

				// 先加载之前缓存的数据
				String content = CoreManager.getInstance().getCache(confId);
				// Cached JSON for this conference id is bound first, so the screen has content
				// while the network request started just below is in flight.
				if (!TextUtils.isEmpty(content)) {
					parseDetail(content);
				}

				// 加载数据
				loadDetail();
			} else {
				showToast("参数错误");
			}
		}
	}

	@Override
	public void onRefresh() {

		// Ignores pulls while a detail request is outstanding, so requests do not stack.
		if (loading) {
			return;
		}

		loadDetail();
	}
}
