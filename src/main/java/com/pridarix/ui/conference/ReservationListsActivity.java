/*
 * Shows the user's reservations in a pull-to-refresh list. A refresh can start from onStart, a
 * swipe, or a tap on the retry placeholder. It asks the session manager for reservations, parses
 * the JSON reply into records sorted by start time, and hands them to the adapter. The refreshing
 * flag stops a second request while one is pending, and each of the three callbacks clears it
 * along with the spinner. One text view serves as the loading, empty and retry placeholder,
 * depending on the outcome. Being kicked sends the user back to the main tab screen and closes
 * this one.
 */
package com.pridarix.ui.conference;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.ReservationListRecycleViewAdapter;
import com.pridarix.common.Reservation;
import com.pridarix.common.ReservationRecord;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.DividerItemDecoration;
import com.obvora.data.session.impl.SessionManager;
import com.obvora.http.callback.RequestCallback;
import com.obvora.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class ReservationListsActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private TextView emptyView;
    private ReservationListRecycleViewAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Guards onRefresh so swipes or taps during a pending request send nothing. Cleared in
     * onSuccess, onKicked and onLoadFailed.
     */
    private boolean refreshing = false;

    /**
     * Reads the "data" array of the reply, and a missing array gives an empty list. An element
     * that is not an object, or that fails to build a record, throws inside the try. It is logged
     * and skipped, so one bad entry does not drop the others.
     */
    private ArrayList<Reservation> parseReservations(JSONObject object) {
        JSONArray array = object.optJSONArray("data");
        ArrayList<Reservation> reservations = new ArrayList<Reservation>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                try {
                    ReservationRecord rr = new ReservationRecord(obj.toString());
                    reservations.add(rr);
                } catch (Exception e) {
                    Logger.printException(e);
                }
            }
            // Sorts ascending by start time, so start times 300, 100, 200 come out as 100, 200,
            // 300.
            Collections.sort(reservations, new Comparator<Reservation>() {
                @Override
                public int compare(Reservation r1, Reservation r2) {
                    // Equal start times compare as 0, and because Collections.sort is stable those
                    // records keep their order from the reply.
                    return r1.getStartTime() == r2.getStartTime() ? 0 : (r1.getStartTime() > r2.getStartTime() ? 1 : -1);
                }
            });
        }
        return reservations;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_lists);
        setToolbarTitle(R.string.title_activity_reservation_list);
        emptyView = (TextView) findViewById(R.id.empty_view);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.reservation_listview);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ReservationListRecycleViewAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_red_light, android.R.color.holo_red_light,
                android.R.color.holo_red_light);
        // Swipe gestures call onRefresh on this activity. The first load comes from onStart, not
        // from here.
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    private void showRetryPlaceholder() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText("数据获取失败，请点击重试");
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    public void onRefresh() {
        if (!refreshing) {
            refreshing = true;
            // The loading text covers only an empty list, so rows already shown stay visible
            // during a refresh.
            if (adapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("正在获取数据...");
            }
            // Removes any retry handler so tapping the placeholder cannot start a second request
            // while this one is pending.
            emptyView.setOnClickListener(null);
            SessionManager.getInstance().requestReservations(new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                    try {
                        JSONObject json = new JSONObject(response);
                        ArrayList<Reservation> list = parseReservations(json);
                        // The adapter gets the whole new list, so an empty reply clears rows shown
                        // before.
                        adapter.setReservations(list);
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("当前没有预约会议");
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        Logger.printException(e);
                        // On a malformed response the rows already in the adapter stay as they
                        // were. With no rows, the tap-to-retry placeholder appears.
                        if (adapter.getItemCount() == 0) {
                            showRetryPlaceholder();
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onKicked(int errno, int code, String msg) {
                    showToast(msg);
                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                    // Being kicked ends this screen: the main tab activity is started and this one
                    // is finished.
                    MainTabActivity.start(context);
                    finish();
                }

                @Override
                public void onLoadFailed(int errno, int code, String msg) {
                    showToast(msg);
                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                    // A failed load keeps any rows already shown. Only an empty list gets the
                    // retry placeholder.
                    if (adapter.getItemCount() == 0) {
                        showRetryPlaceholder();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads every time the activity comes to the foreground, not only on creation.
        onRefresh();
    }

}
