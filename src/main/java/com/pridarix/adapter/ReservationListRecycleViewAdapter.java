/*
 * Lists reservations with subject, nickname, avatar and a live countdown to each start time. Each
 * holder owns a Handler that redraws its countdown once a second by posting a delayed message to
 * itself until the start time passes. bind starts the first refresh. Detaching the row from the
 * window cancels pending refreshes, and reattaching restarts them, so rows off screen stop
 * ticking.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.model.Reservation;
import com.pridarix.util.ImageLoader;
import com.tornado.util.TimeUtil;

import java.util.ArrayList;

@Deprecated
public class ReservationListRecycleViewAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder, Reservation> {

    public ReservationListRecycleViewAdapter(Context context) {
        super(context, new ArrayList<Reservation>());
    }

    /**
     * 格式化倒计时
     * @param seconds
     * @return
     */
    private String formatCountdown(long seconds) {
        // A day or more shows whole days, for example 200000 seconds / 86400 = 2, shown as "2 天后".
        // From 0 up to a day the text comes from TimeUtil.formatDuration. A negative value gives
        // an empty string.
        if (seconds >= 24 * 60 * 60) {
            // 大于一天
            return seconds / (24 * 60 * 60) + " 天后";
        } else if (seconds >= 0) {
            // 倒计时
            return "" + TimeUtil.formatDuration(seconds, true);
        } else {
            // 开始
            return "";
        }
    }

    /**
     * 创建ItemViewHolder
     * @param parent
     * @param viewType
     * @return
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_reservation_list_layout, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * 绑定ItemViewHolder
     * @param holder
     * @param position
     */
    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        // Entries are cast to Reservation, so every element of items must be one.
        holder.bind((Reservation) items.get(position));
    }

    /**
     * 设置预约列表
     * @param reservations
     */
    public void setReservations(ArrayList<Reservation> reservations) {
        items.clear();
        items.addAll(reservations);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * ViewHolder
     */
    protected class ItemViewHolder extends BaseRecycleViewHolder {
        // 预约主题
        private TextView subjectView;
        // 时间文本
        private TextView timeView;
        // 头像
        private ImageView avatarView;
        // 昵称
        private TextView nicknameView;
        // 预约
        private Reservation reservation;

        // 刷新倒计时
        private final int refreshWhat = 257;
        /**
         * The no-argument Handler is tied to the Looper of the thread that builds the holder, so
         * it needs a thread that has a Looper. The main thread, where RecyclerView creates
         * holders, has one.
         */
        private Handler refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The start time is compared with the current time in whole seconds, so it is
                // treated as epoch seconds.
                long seconds = reservation.getStartTime() - System.currentTimeMillis() / 1000;
                if (seconds >= 0) {
                    timeView.setText("倒计时：" + formatCountdown(seconds));
                    // 不断刷新数据，以达到倒计时的目的
                    refreshHandler.sendEmptyMessageDelayed(refreshWhat, 1000);
                } else {
                    // Once the start is in the past, no further message is posted and the chain
                    // ends.
                    timeView.setText("已经开始");
                }
            }
        };

        /**
         * 构造一个ItemViewHolder
         * @param view
         */
        public ItemViewHolder(View view) {
            super(view);

            // 点击事件
            view.setOnClickListener(this);

            // 回收后，停止refreshHandler继续发送消息，停止更新倒计时
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // 重新附加后，恢复倒计时刷新
                    if (reservation != null) {
                        // Clearing pending ticks before sending keeps a reattach from starting a
                        // second chain alongside one already queued.
                        refreshHandler.removeMessages(refreshWhat);
                        refreshHandler.sendEmptyMessage(refreshWhat);
                    }

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Cancels the queued tick; because each tick only schedules the next, this
                    // stops the countdown for the detached row.
                    refreshHandler.removeMessages(refreshWhat);
                }
            });

            avatarView = (ImageView) view.findViewById(R.id.avatar_imageview);
            timeView = (TextView) view.findViewById(R.id.time_textview);
            subjectView = (TextView) view.findViewById(R.id.subject_textview);
            nicknameView = (TextView) view.findViewById(R.id.nickname_textview);
        }

        /**
         * 绑定数据到视图
         * @param reservation
         */
        public void bind(Reservation reservation) {
            this.reservation = reservation;

            subjectView.setText(reservation.getSubject());
            nicknameView.setText(reservation.getNickname());
            ImageLoader.displayImage(reservation.getAvatarUrl(), avatarView);
            // Sends an immediate tick so the countdown text appears at bind time rather than after
            // a delay.
            refreshHandler.sendEmptyMessage(refreshWhat); // 发送消息，刷新倒计时
        }

        @Override
        public void onClick(View v) {
        }
    }

}
