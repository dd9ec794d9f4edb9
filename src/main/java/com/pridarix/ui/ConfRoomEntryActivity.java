/*
 * Lists the user's fixed conference rooms and enters one on tap. onCreate shows any cached room
 * list for the account at once, then refreshRooms asks SessionManager for the current list,
 * replaces the adapter's rooms and writes the raw JSON back to the cache. Accounts without rooms
 * get an empty-view state instead. Tapping a room enters it either directly or through a password
 * prompt, and RoomJoinCallback turns the returned confid into a conference launch or reacts to
 * password errors. The rename context menu is registered only when the account's permission allows
 * it.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.ConfRoomAdapter;
import com.pridarix.model.ConfRoom;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.plan.PlanDetailActivity;
import com.pridarix.ui.view.ConfRoomEmptyView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.api.callback.ActionCallback;
import com.obvora.api.callback.RequestCallback;
import com.obvora.log.Logger;
import com.obvora.model.store.session.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfRoomEntryActivity extends BaseActivity {

    private ListView roomListView;
    private ConfRoomAdapter roomAdapter;

    /**
     * The cache key is this prefix plus the account's user id, so each account keeps its own
     * cached room list.
     */
    private final String cachePrefix = "prefix_rooms_";

    /**
     * Menu item id matched in onContextItemSelected; it must stay a constant to serve as a switch
     * case label.
     */
    private final int renameMenuId = 0x0100;

    /**
     * Keeps refreshRooms from starting overlapping requests; every callback path of the request
     * clears it.
     */
    private boolean loading = false;

    private ConfRoomEmptyView emptyView;
    /**
     * Shared by room entry from the list and from the password dialog; any showing one is
     * dismissed before a new one replaces it, and RoomJoinCallback dismisses whichever is current.
     */
    private LoadingDialog progressDialog = null;


    public static void launch(Context context) {
        Intent intent = new Intent(context, ConfRoomEntryActivity.class);
        context.startActivity(intent);
    }

    private void showPasswordDialog(final ConfRoom room) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(room.getName());
        String message = "会议室需要密码";
        // When a hint is present, the message becomes only the hint in parentheses, replacing the
        // default text.
        if (!TextUtils.isEmpty(room.getPasswordHint())) {
            message = "(提示:" + room.getPasswordHint() + ")";
        }

        dialog.setMessage(message);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_modify_room, null);
        dialog.setView(layout);

        final EditText inputField = (EditText)layout.findViewById(R.id.edit_text);

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pwd = inputField.getText().toString();
                // An empty password reopens the same dialog instead of sending a request.
                if (TextUtils.isEmpty(pwd)) {
                    showPasswordDialog(room);
                    return;
                }

                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = new LoadingDialog(context);
                progressDialog.show();

                SessionManager.getInstance().enterRoomWithPassword(room.getId(), pwd, new RoomJoinCallback(room));
            }
        });

        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    /**
     * Parses a JSON array of room objects into ConfRoom items and replaces the adapter's contents.
     * cacheRequired is true only for fresh server data, so a list read from the cache is not
     * written back. A parse failure, including invalid JSON, is logged and leaves the current list
     * untouched, because the adapter is set only after the whole array converts.
     */
    private void applyRoomList(String data, boolean cacheRequired) {
        try {
            ArrayList<ConfRoom> list = new ArrayList<>();

            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0 ; i < jsonArray.length() ; ++i) {
                JSONObject item = jsonArray.optJSONObject(i);
                list.add(new ConfRoom(item));
            }

            roomAdapter.setRooms(list);
            roomAdapter.notifyDataSetChanged();

            if (cacheRequired) {
                SessionManager.getInstance().putCache(cachePrefix + SessionManager.getInstance().getAccount().getUserId(), data);
            }

        } catch (Exception e) {
            Logger.info(tag, e.getMessage());
        }
    }

    private void refreshRooms() {
        if (loading) {
            return;
        }

        loading = true;
        // The state depends on whether rooms are already shown; with any rooms it is 1, so a
        // cached list stays visible while the request runs.
        emptyView.setState((roomAdapter.getCount() <= 0) ? 2 : 1);

        SessionManager.getInstance().requestRooms(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                loading = false;
                applyRoomList(response, true);

                // The new list is applied before the count is checked, so an empty server response
                // yields state 16 and a non-empty one yields 1.
                emptyView.setState((roomAdapter.getCount() <= 0) ? 16 : 1);
            }

            @Override
            public void onTokenExpired(int requestCode, int errorCode, String message) {
                loading = false;
                emptyView.setState((roomAdapter.getCount() <= 0) ? 4 : 1);
                // Shows the message with its code in parentheses, for example "expired(7)", then
                // returns to MainTabActivity.
                showMessage(String.format("%s(%d)", message, errorCode));
                MainTabActivity.launch(context);
            }

            @Override
            public void onFailure(int requestCode, int errorCode, String message) {
                // A failure keeps any rooms already shown; only when the list is empty does the
                // empty view change state.
                loading = false;
                emptyView.setState((roomAdapter.getCount() <= 0) ? 4 : 1);
            }
        });
    }

    /**
     * Renames a room on the server; on success the ConfRoom object held by the adapter is updated
     * in place and the list is redrawn, so no refetch happens.
     */
    private void showRenameDialog(final ConfRoom room) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("修改会议室名");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_modify_room, null);
        dialog.setView(layout);

        final EditText inputField = (EditText)layout.findViewById(R.id.edit_text);

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String name = inputField.getText().toString();
                // An empty name reopens the dialog without sending a request.
                if (TextUtils.isEmpty(name)) {
                    showRenameDialog(room);
                    return;
                }

                // Each rename gets its own loading dialog, which every callback path dismisses.
                final LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.show();

                SessionManager.getInstance().renameRoom(room.getId(), name, new ActionCallback() {
                    @Override
                    public void onTokenExpired(int i, int errorCode, String s) {
                        showMessage(String.format("%s(%d)", s, errorCode));
                        loadingDialog.dismiss();
                        MainTabActivity.launch(context);
                    }

                    @Override
                    public void onSuccess() {
                        room.setName(name);
                        roomAdapter.notifyDataSetChanged();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int i, int errorCode, String s) {
                        loadingDialog.dismiss();

                        // The alert shows the message with the error code appended directly, for
                        // example "fail" and 500 give "fail500".
                        new AlertDialog.Builder(context)
                                .setTitle("提示")
                                .setMessage(s + errorCode)
                                .show();
                    }
                });
            }
        });

        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case renameMenuId:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                // The position is checked again here because the adapter's contents may have
                // changed between opening the menu and choosing the item.
                int position =  info.position;

                if (position < 0 || position >= roomAdapter.getCount()) {
                    break;
                }

                ConfRoom room = roomAdapter.getItem(position);
                showRenameDialog(room);
                break;

            default:
                break;
        }

        // Passes every item on to the superclass, including after the rename has been handled.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_room_entry);

        setTitleText("固定会议室");

        emptyView = (ConfRoomEmptyView) findViewById(R.id.confRoomEmptyView);
        emptyView.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshRooms();
            }
        });
        emptyView.setOnUpgradeBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanDetailActivity.start(context, 258);
            }
        });

        emptyView.setOnSwitchAccountBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigurationActivity.launch(context);
            }
        });

        roomAdapter = new ConfRoomAdapter(this);
        roomListView = (ListView)findViewById(R.id.room_listview);
        roomListView.setAdapter(roomAdapter);
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConfRoom room = roomAdapter.getItem(position);
                // Rooms needing a password go through showPasswordDialog, which calls
                // enterRoomWithPassword; both paths end in RoomJoinCallback.
                if (room.needsPassword()) {
                    showPasswordDialog(room);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    progressDialog = new LoadingDialog(context);
                    progressDialog.show();

                    SessionManager.getInstance().enterRoom(room.getId(), new RoomJoinCallback(room));
                }
            }
        });

        // Accounts with rooms load the cache and then refresh; otherwise no request is made and
        // the empty view gets state 32 when online or 8 when offline.
        if (SessionManager.getInstance().getAccount().hasConfRoom()) {
            // 缓存数据
            String data = SessionManager.getInstance().getCache(cachePrefix + SessionManager.getInstance().getAccount().getUserId());
            if (!TextUtils.isEmpty(data)) {
                applyRoomList(data, false);
            }

            refreshRooms();

            if (SessionManager.getInstance().getAccount().getPermission().canRenameRoom()) {
                // Registered only with rename permission, so onCreateContextMenu and its rename
                // item appear only for such accounts.
                registerForContextMenu(roomListView);
            } else {
                unregisterForContextMenu(roomListView);
            }

        } else {
            if (SessionManager.getInstance().getAccount().isOnline()) {
                emptyView.setState(32);
            } else {
                emptyView.setState(8);
            }

            unregisterForContextMenu(roomListView);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position =  info.position;

        // An out-of-range position adds no menu item.
        if (position < 0 || position >= roomAdapter.getCount()) {
            return;
        }

        ConfRoom room = roomAdapter.getItem(position);
        menu.setHeaderTitle(room.getName());

        menu.add(0, renameMenuId, 0, "修改会议室名");
    }

    /**
     * Handles the result of entering a room, with or without a password; it keeps the room so the
     * password prompt can be shown again for the same room.
     */
    private class RoomJoinCallback extends RequestCallback {
        private ConfRoom room;

        public RoomJoinCallback(ConfRoom room) {
            this.room = room;
        }

        @Override
        public void onSuccess(String response) {
            progressDialog.dismiss();

            try {
                JSONObject jsonObject = new JSONObject(response);
                String confId = jsonObject.optString("confid");
                String presenter = SessionManager.getInstance().getAccount().getUserId();
                String presenterName = SessionManager.getInstance().getAccount().getNickName();

                // A response without confid, or an account without a user id, ends here silently
                // after the loading dialog has been closed.
                if (TextUtils.isEmpty(confId) || TextUtils.isEmpty(presenter)) {
                    return;
                }

                ConferenceArgument arguments = new ConferenceArgument(confId, presenter, presenterName);
                ConferenceMainTabActivity.launch(context, arguments);

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onTokenExpired(int i, int errorCode, String errorMessage) {
            progressDialog.dismiss();
            showMessage(String.format("%s(%d)", errorMessage, errorCode));
            MainTabActivity.launch(context);
        }

        @Override
        public void onFailure(int i, int errorCode, String s) {
            progressDialog.dismiss();

            // Error 40303 opens the password prompt directly; 40304 first shows a wrong-password
            // alert that offers to retry; any other code is shown as the message followed by the
            // code.
            if (errorCode == 40303) {
                showPasswordDialog(room);
                return;
            }

            if (errorCode == 40304) {
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("密码错误，请重新输入")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重新输入", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showPasswordDialog(room);
                            }
                        }).show();
                return;
            }

            new AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage(s + errorCode)
                    .show();
        }
    }
}
