/*
 * Shows the conference list on the home tab. Cached list JSON is shown when the view is created,
 * then each onStart requests a fresh list from CoreManager, guarded by a loading flag.
 * applyConferences turns either JSON into ConferenceItems, sorts them, hands them to the adapter
 * and, when asked, writes the JSON back to the cache under categoryKey. The root view is inflated
 * once and reused across view recreations.
 */
package com.pridarix.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pridarix.BaseTabFragment;
import com.pridarix.R;
import com.pridarix.model.ConferenceItem;
import com.obvora.model.api.impl.CoreManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabHomeFragment extends BaseTabFragment {

	// 数据列表
	com.pridarix.adapter.ConferenceListAdapter adapter;
	SwipeRefreshLayout refreshLayout;


	private final String categoryKey = "KEY_CONFERENCE_CATEGORY_CONTENT";

	// 会议列表的异步请求标志，防止重复请求
	boolean loading = false;

	private Comparator<ConferenceItem> sortComparator = new ConferenceComparator(this);

	/**
	 * 解析会议列表JSON描述
	 */
	final void applyConferences(String json, boolean cache) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			JSONArray docList = jsonObject.optJSONArray("conferences");

			ArrayList<ConferenceItem> list = new ArrayList<ConferenceItem>();

			for (int i = 0; i < docList.length(); i++) {
				try {
					JSONObject obj = docList.optJSONObject(i);
					ConferenceItem item = new ConferenceItem(obj.toString());
					list.add(item);
				} catch (Exception e) {
					com.obvora.util.Logger.log(e);
				}
			}

			// 排序
			Collections.sort(list, sortComparator);
			// 显示到列表上
			adapter.setItems(list);

			// 更新缓存
			if (cache) {
				CoreManager.getInstance().putCache(categoryKey, json);
			}

		} catch (Exception e) {
			com.obvora.util.Logger.log(e);
		}
	}

	/**
	 * 获取会议列表
	 */
	final void fetchConferences() {

		// 正在获取不能重复获取
		if (loading) {
			return;
		}

		// Set before the request, so repeated calls while it is pending return early instead of
		// stacking requests.
		loading = true;

		// 请求列表
		CoreManager.getInstance().getConferenceList(
				new ConferenceListCallback(this));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated and wired only once; later calls reuse rootView along with its listeners and
		// adapter.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.tab_home_fragment, container, false);

			final View screenButton = rootView
					.findViewById(R.id.screen_button);
			screenButton.setOnClickListener(new ScreenButtonClickListener(this));

			ListView listView = (ListView) rootView.findViewById(R.id.conference_category_list);
			View emptyView = rootView.findViewById(R.id.conference_empty_view);
			listView.setEmptyView(emptyView);

			adapter = new com.pridarix.adapter.ConferenceListAdapter(getActivity());
			listView.setAdapter(adapter);

			final View scanButton = rootView
					.findViewById(R.id.conference_scan_button);
			scanButton.setOnClickListener(new ScanButtonClickListener(this));

			listView.setOnItemClickListener(new ConferenceItemClickListener(this));

			listView.setOnScrollListener(new ConferenceListScrollListener(this));

			refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
			refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
					android.R.color.holo_red_light, android.R.color.holo_red_light,
					android.R.color.holo_red_light);
			refreshLayout.setOnRefreshListener(new ConferenceRefreshListener(this));
		}

		// 缓存的View需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，
		// 要不然会发生这个view已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// 刷新
		fetchConferences();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 首次打开，且有缓存，显示缓存内容
		String content = CoreManager.getInstance().getCache(categoryKey);
		if (!TextUtils.isEmpty(content)) {
			applyConferences(content, false);
		}
	}
}
