/*
 * Lists the current user's stored helper messages, read once from HelperMessageDb in onCreate and
 * scrolled to the last entry. Tapping an entry opens its contentUrl in WebViewActivity and marks
 * that message read by id in the same store.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.CategoryListAdapter;
import com.pridarix.model.HelperMessage;
import com.pridarix.model.HelperMessageDb;

import com.obvora.model.conference.SessionManager;

public class HXTeamHelperActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private CategoryListAdapter adapter;
    private HelperMessageDb helper;
    private ListView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, HXTeamHelperActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hxteam_helper);
        setTitle2("会享助手");
        this.helper = new HelperMessageDb(this.activity, SessionManager.getInstance().getUser().getUserId());
        this.listView = (ListView) findViewById(R.id.lv_helpers);
        this.adapter = new CategoryListAdapter(this.activity, this.helper.queryAll());
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        // Selects the last position so the list opens at its final entry.
        this.listView.setSelection(this.adapter.getCount() - 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelperMessage msg = this.adapter.getItem(position);
        WebViewActivity.start(this.activity, msg.contentUrl);
        // Recreates the store for the same user id as onCreate when the field is null, so markRead
        // has a target.
        if (this.helper == null) {
            this.helper = new HelperMessageDb(this.activity, SessionManager.getInstance().getUser().getUserId());
        }
        this.helper.markRead(msg.id);
    }
}
