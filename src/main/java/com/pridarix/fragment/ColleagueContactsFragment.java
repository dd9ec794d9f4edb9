/*
 * Shows the user's enterprise colleagues as a checkable list, and reports each tap to the host
 * activity through the inherited selectionListener. onCreateView builds the view once and fills it
 * from the cached copy with loadFromCache. onViewCreated then starts an incremental load whose
 * task refreshes the adapter and footer count again. Typing in the search box filters the adapter.
 * When a keyword matches nobody and passes Validator.isPhoneNumber, an add panel lets the user
 * select that bare number as a new Contact.
 */
package com.pridarix.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.DensityUtils;
import app.logging.Validator;
import com.pridarix.R;
import com.pridarix.adapter2.ColleagueCheckAdapter;
import com.pridarix.callback.ContactSelectCallback;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactColleague;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.model.contact.EnterpriseContactCache;
import com.pridarix.model.contact.EnterpriseContactLoader;
import com.pridarix.task.Task;
import com.pridarix.ui.view.FootView;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

/**
 * 同事-多选
 */
public class ColleagueContactsFragment extends SelectableListFragment {
    /**
     * Source of colleague contacts. It is created in onCreateView from the signed-in user's id,
     * only when still null, so it outlives a rebuilt view.
     */
    private EnterpriseContactCache colleagueManager;
    private EditText searchEditText;
    private TextView emptyTipView;
    private ListView contactListView;
    private ColleagueCheckAdapter colleagueContactAdapter;
    private View addPanel;
    private TextView addText;
    private Button addButton;
    /**
     * Non-selectable footer row whose text is the contact count. The text is rewritten after each
     * reload and after each filter pass.
     */
    private FootView footerView;

    /**
     * Returns the fragment with an empty argument bundle; this class never reads any arguments
     * back.
     */
    public static SelectableListFragment newInstance() {
        ColleagueContactsFragment fragment = new ColleagueContactsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Copies the manager's current list into the adapter and redraws it. This must run after
     * onCreateView, because colleagueManager, the adapter and footerView are all created there.
     * Example: 12 cached colleagues give a footer reading 12 followed by the count label.
     */
    private void refreshContacts() {
        ArrayList<ContactColleague> contacts = colleagueManager.getContacts();
        colleagueContactAdapter.replaceItems(contacts);
        colleagueContactAdapter.notifyDataSetChanged();
        //更新页脚的联系人数
        footerView.setFootContent(contacts.size() + "个联系人");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs after onCreateView, so the cached list is already on screen. The incremental
        // load's Task then repaints with whatever the manager holds when the Task runs.
        super.onViewCreated(view, savedInstanceState);

        //加载联系人列表
        colleagueManager.loadIncremental(new Task() {
            @Override
            public void run() {
                //重新加载联系人列表
                refreshContacts();
            }
        });
    }

    /**
     * 刷新列表界面
     */
    @Override
    public void refreshList() {
        //刷新适配器
        if (colleagueContactAdapter != null) {
            // Only redraws the rows, so that selection marks changed by the host show up. The
            // adapter is null until onCreateView has run, hence the check.
            colleagueContactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between view creations, so the setup below runs once per fragment
        // instance. Later calls only detach the same view and return it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_colleague_list, container, false);

            //初始化同事联系人存取器
            if (colleagueManager == null) {
                // Depends on SessionManager already holding a signed-in user.
                colleagueManager = new EnterpriseContactLoader(SessionManager.getInstance().getUser().getUserId());
            }

            //初始化搜索框
            searchEditText = (EditText) rootView.findViewById(R.id.keyword);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    // Filtering is asynchronous, so the footer and the add panel are updated in
                    // the listener callbacks once the match count is known.
                    Filter filter = colleagueContactAdapter.getFilter();
                    // An empty box restores the full list and hides the add panel at once, without
                    // waiting for the filter to finish.
                    if (s.length() == 0) {
                        //重置过滤条件
                        filter.filter("", new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                //更新页脚的联系人数
                                footerView.setFootContent(count + "个联系人");
                            }
                        });
                        //显示空列表提示
                        emptyTipView.setText(R.string.empty_list_colleague);
                        //隐藏添加条目
                        addPanel.setVisibility(View.GONE);
                    } else {
                        //显示空列表提示
                        emptyTipView.setText(R.string.empty_filter_colleague_phone);
                        //开始过滤
                        filter.filter(s.toString(), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                //更新页脚的联系人数
                                footerView.setFootContent(count + "个联系人");
                                //更新联系人条目
                                String keyword = s.toString();
                                // The add panel appears only when no colleague matched and the
                                // keyword validates as a phone number. A name with no hits hides
                                // the panel instead.
                                if (count == 0 && Validator.isPhoneNumber(keyword)) {
                                    addPanel.setVisibility(View.VISIBLE);
                                    // A number that the adapter excludes, or that the host already
                                    // has selected, is labelled as added and cannot be added a
                                    // second time.
                                    boolean excluded = colleagueContactAdapter.isExcludedPhone(keyword);
                                    boolean contained = selectionListener.isContactSelected(keyword);
                                    addText.setText(keyword + (excluded | contained ? " (已添加)" : ""));
                                    // Besides those checks, the keyword must be longer than six
                                    // characters. A seven-character number can enable the button;
                                    // a six-character one cannot.
                                    addButton.setEnabled(s.length() > 6 && !excluded && !contained);
                                } else {
                                    addPanel.setVisibility(View.GONE);
                                    addButton.setEnabled(false);
                                }
                            }
                        });
                    }
                }
            });

            //初始化添加条目
            addPanel = rootView.findViewById(R.id.add_panel);
            addText = (TextView) rootView.findViewById(R.id.add_text);
            addButton = (Button) rootView.findViewById(R.id.add_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The raw search text becomes both fields of a new Contact. Wrapping it in
                    // ContactSelectable lets the host treat it like a picked row.
                    String phone = searchEditText.getText().toString();
                    Contact contact = new Contact(phone, phone);
                    selectionListener.onContactSelected(new ContactSelectable(contact));
                    //清除当前搜索
                    searchEditText.setText("");
                    //隐藏键盘
                    hideKeyboard();
                }
            });

            //初始化空列表提示
            contactListView = (ListView) rootView.findViewById(R.id.list);
            emptyTipView = (TextView) rootView.findViewById(R.id.empty_text);
            // The list shows this view when the adapter has no rows. The search watcher swaps its
            // text between the no-colleagues message and the no-match message.
            contactListView.setEmptyView(emptyTipView);

            //初始化页脚
            footerView = new FootView(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(100.0F, getActivity()));
            footerView.setLayoutParams(params);
            // Passing false makes the footer non-selectable, so it does not act as a list item.
            // Its 100 dp height is converted to pixels for this screen.
            contactListView.addFooterView(footerView, null, false);

            //初始化同事列表适配器
            colleagueContactAdapter = new ColleagueCheckAdapter(getActivity(), ((ContactSelectCallback) getActivity()).getSelectedIds());
            // The adapter was built with the host's selected ids. The activity is cast to
            // ContactSelectCallback, the same interface SelectableListFragment requires of its
            // context.
            contactListView.setAdapter(colleagueContactAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //切换条目选中状态
                    ContactSelectable contact = (ContactColleague) colleagueContactAdapter.getItem(position);
                    // The row's own flag is flipped first, then the host is told, so the check
                    // mark and the host's selection stay in step. The cast expects adapter items
                    // to be ContactColleague.
                    if (contact.isSelected()) {
                        contact.setSelected(false);
                        selectionListener.onContactDeselected(contact);
                    } else {
                        contact.setSelected(true);
                        selectionListener.onContactSelected(contact);
                    }
                    //刷新选中状态
                    colleagueContactAdapter.notifyDataSetChanged();
                }
            });
            contactListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the list hides the keyboard. Only ACTION_UP is turned into a
                    // click via performClick; other actions return false, so scrolling and item
                    // clicks still proceed.
                    hideKeyboard();
                    //点击处理
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    } else {
                        return v.performClick();
                    }
                }
            });

            //加载联系人列表
            colleagueManager.loadFromCache();
            // Fills the list from the cache before the view is returned, ahead of the incremental
            // load that onViewCreated starts.
            refreshContacts();
        }

        // A reused rootView may still be attached to its earlier container, so it is detached
        // before the framework adds it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }
}
