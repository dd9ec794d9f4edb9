/*
 * Shows a dialog that lists discovered cast devices as ServiceEntry rows and lets the user pick
 * one or switch discovery on and off. Turning the switch on shows the searching layout and posts
 * message 0x100. DeviceHandler re-posts that message every second while the list stays empty, and
 * after ten retries it shows the empty layout. updateDevices replaces the list and runs the same
 * check at once, so the list appears as soon as entries arrive. setVisibleLayouts takes a bit mask
 * (2 empty, 4 searching, 8 closed), and picking a row hands its ServiceInfo to the listener and
 * cancels the dialog.
 */
package app.airplay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.fenlanix.apl.service.ServiceEntry;

import f.g.a.callback.ServiceStateListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jmdns.ServiceInfo;

public class AirPlayDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Backs the ListView; DeviceHandler reads its count to choose between the list, another retry
     * or the empty state.
     */
    private DeviceAdapter adapter;
    private View emptyLayout;
    private View searchingLayout;
    private View closeLayout;
    private CheckBox deviceSwitch;
    private Animation searchingAnimation;
    /**
     * Key of the device drawn as current, compared with ServiceEntry.getKey in getView; only
     * updateDevices sets it, so it stays null until the first update.
     */
    private String currentDevice;
    private ServiceStateListener listener;
    private DeviceHandler handler;
    /**
     * Counts empty-list polls since the switch was last turned on. It is reset there and not in
     * updateDevices, so updates that bring no devices keep counting toward the limit.
     */
    private int searchRetryCount = 0;


    /**
     * Static, so it holds no implicit reference to the dialog; it reaches the dialog through a
     * WeakReference, so queued messages do not keep a dismissed dialog in memory.
     */
    private static class DeviceHandler extends Handler {

        private final WeakReference<AirPlayDialog> activityRef;

        public DeviceHandler(AirPlayDialog activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void handleMessage(Message msg) {
            AirPlayDialog activity = activityRef.get();
            // Once the dialog has been collected, pending polls end here without effect.
            if (activity == null || activity.adapter == null) {
                return;
            }
            if (msg.what == 0x100) {
                if (activity.adapter.getCount() == 0) {
                    // The post-increment compares the old value, so counts 0 through 9 re-post.
                    // With the first message one second after switching on, the check at count 10,
                    // about eleven seconds in, shows the empty layout instead.
                    if (activity.searchRetryCount++ < 10) {
                        this.sendEmptyMessageDelayed(0x100, 1000);
                    }else {
                        activity.setVisibleLayouts(2);
                    }
                } else {
                    // Mask 1 sets none of bits 2, 4 or 8, so all three overlay layouts are hidden
                    // and only the list remains.
                    activity.setVisibleLayouts(1);
                }
            }
        }
    }

    private class DeviceAdapter extends ArrayAdapter<ServiceEntry> {

        private LayoutInflater inflater;

        public DeviceAdapter(Context context, List<ServiceEntry> devices) {
            super(context, 0, devices);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Turns a last-seen time in milliseconds into a relative label, and a time in the future
         * yields an empty string. Seconds are truncated: 125000 ms gives 125 s, and 125 / 60 gives
         * 2 minutes, while 4000 s gives 1 hour. From 86400 s on, the clock time from formatTime is
         * shown.
         */
        private String formatTimeAgo(long lastSeenTime, long currentTime) {
            if (currentTime < lastSeenTime) {
                return "";
            }
            long secondsAgo = (currentTime - lastSeenTime) / 1000;

            if (secondsAgo < 10) return "刚刚";
            if (secondsAgo < 60) return secondsAgo + "秒前";
            if (secondsAgo < 3600) return (secondsAgo / 60) + "分钟前";
            if (secondsAgo < 86400) return (secondsAgo / 3600) + "小时前";

            // 超过24小时显示具体时间
            return formatTime(lastSeenTime);
        }

        /**
         * Makes a new formatter on each call with the default locale and time zone. It shows hour
         * and minute only, so a device seen days ago gets the same kind of label as one seen
         * yesterday.
         */
        private String formatTime(long timestamp) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(new Date(timestamp));
        }

        /**
         * Reuses the recycled row when one is given and inflates only otherwise, with child views
         * found through ViewUtils.findViewCached. Each branch sets both the text color and the
         * icon so that nothing held by a recycled row carries over.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(Layouts.item_airplay_connect_layout, parent, false);
            }

            ServiceEntry item = getItem(position);
            boolean isCurrent = TextUtils.equals(currentDevice, item.getKey());

            TextView nameView = (TextView) ViewUtils.findViewCached(view, ViewIds.ic_name_textview);
            nameView.setText(item.getName());
            if (isCurrent) {
                nameView.setTextColor(Color.parseColor("#44dd44"));
                nameView.setCompoundDrawablesWithIntrinsicBounds(Drawables.ic_action_cast_selected
                        , 0, 0, 0);
            } else {
                nameView.setTextColor(Color.parseColor("#444444"));
                nameView.setCompoundDrawablesWithIntrinsicBounds(Drawables.ic_action_cast, 0, 0, 0);
            }

            TextView statusView = (TextView) ViewUtils.findViewCached(view, ViewIds.device_status_textview);
            if (item != null && item.hasAddresses()) {
                statusView.setText(Strings.device_online);
            } else {
                statusView.setText(Strings.device_offline);
            }

            TextView timeView = (TextView) ViewUtils.findViewCached(view, ViewIds.time_textview);
            // The current time is read per row, so labels change only when the list redraws, for
            // example after notifyDataSetChanged.
            timeView.setText(formatTimeAgo(item.getLastSeen(), System.currentTimeMillis()));
            return view;
        }

        /**
         * A row whose entry has no addresses returns false, which ListView treats as not
         * clickable, so onItemClick sees only entries that have addresses.
         */
        @Override
        public boolean isEnabled(int position) {
            ServiceEntry item = getItem(position);
            return item != null && item.hasAddresses();
        }

    }

    /**
     * The switch state is set before its listener is attached, so cbChecked neither starts a
     * search nor notifies the listener. The dialog starts with only the closed layout visible, and
     * polling begins only when the switch is toggled or updateDevices runs.
     */
    public AirPlayDialog(Context context, boolean cbChecked, final ServiceStateListener listener) {
        super(context, Styles.device_custom_dialog);
        this.handler = new DeviceHandler(this);
        this.listener = listener;
        setContentView(Layouts.dialog_airplay_connect_layout);
        this.adapter = new DeviceAdapter(getContext(), new ArrayList<>());
        ListView airplayListView = (ListView) findViewById(ViewIds.airplay_listview);
        airplayListView.setAdapter(this.adapter);
        airplayListView.setOnItemClickListener(this);
        this.deviceSwitch = (CheckBox) findViewById(ViewIds.device_switch_cb);
        this.deviceSwitch.setChecked(cbChecked);
        this.deviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning off empties the list and drops any queued poll, so a late 0x100 cannot
                // swap the closed layout for the empty one.
                if (!isChecked) {
                    AirPlayDialog.this.adapter.clear();
                    AirPlayDialog.this.adapter.notifyDataSetChanged();
                    AirPlayDialog.this.setVisibleLayouts(8);
                    AirPlayDialog.this.handler.removeMessages(0x100);
                } else {
                    // Turning on restarts the retry budget and schedules the first check one
                    // second later; in both directions the listener is told after the views
                    // change.
                    AirPlayDialog.this.searchRetryCount = 0;
                    AirPlayDialog.this.setVisibleLayouts(4);
                    AirPlayDialog.this.handler.sendEmptyMessageDelayed(0x100, 1000);
                }
                if (listener != null) {
                    listener.onStateChanged(isChecked);
                }
            }
        });
        this.closeLayout = findViewById(ViewIds.close_layout);
        this.emptyLayout = findViewById(ViewIds.empty_layout);
        this.searchingLayout = findViewById(ViewIds.searching_layout);

        findViewById(ViewIds.searching_zoom_view);
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        TextView curWifi = (TextView) findViewById(ViewIds.curWifiTextView);
        // getConnectionInfo may return null, which leaves an empty name, and an unknown SSID is
        // shown as the not-connected text.
        String free = wifiInfo != null ? wifiInfo.getSSID() : "";
        if (free.contains("<unknown ssid>")) {
            free = "未连接";
        }
        curWifi.setText(context.getString(Strings.cur_wifi) + free);
        this.searchingAnimation = AnimationUtils.loadAnimation(context, Anims.searching_anim);
        this.searchingAnimation.setInterpolator(new LinearInterpolator());
        setVisibleLayouts(8);
    }

    /**
     * Replaces every row and marks currentDevice. Removing the queued poll before sending an
     * immediate one keeps a single check chain running. A non-empty collection then hides all
     * overlays, while an empty one keeps polling from the current retry count.
     */
    public void updateDevices(String currentDevice, Collection<ServiceEntry> devices) {
        this.currentDevice = currentDevice;
        this.adapter.clear();
        for (ServiceEntry info : devices) {
            this.adapter.add(info);
        }
        this.adapter.notifyDataSetChanged();
        handler.removeMessages(0x100);
        handler.sendEmptyMessage(0x100);
    }

    /**
     * Bits 2, 4 and 8 each show or hide one layout, so a single call sets all three at once; for
     * example, 6 shows empty and searching and hides closed.
     */
    public void setVisibleLayouts(int flags) {
        if ((flags & 2) == 2) {
            this.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            this.emptyLayout.setVisibility(View.GONE);
        }

        if ((flags & 4) == 4) {
            this.searchingLayout.setVisibility(View.VISIBLE);
        } else {
            this.searchingLayout.setVisibility(View.GONE);

        }

        if ((flags & 8) == 8) {
            this.closeLayout.setVisibility(View.VISIBLE);
        } else {
            this.closeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is cancelled after a pick even when there is no listener.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (listener != null) {
            ServiceInfo service = this.adapter.getItem(position).getInfo();
            this.listener.onServiceResolved(service);
        }
        this.cancel();
    }

    /**
     * Ends the polling chain so the handler stops re-posting while the dialog is not shown.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.handler.removeMessages(0x100);
    }


}
